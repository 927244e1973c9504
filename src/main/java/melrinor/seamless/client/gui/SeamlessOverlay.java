/*
 * Keeps three quick-access buttons (friends, server, join) stacked at the right edge of a screen,
 * while the overlay widget itself stays hidden and inactive and paints nothing. initButtons takes
 * the screen size, works out where the group goes, copies that rectangle into the anchor fields
 * and the widget's own bounds, and rebuilds the buttons. The buttons are not added to any screen
 * here; callers get them through getButtons or the copy from getCurrentButtons. Each button finds
 * its screen factory in SeamlessScreens by reflection and, on any exception, logs it and shows a
 * SimpleScreen whose back button returns to parent. The server button first refuses when the
 * overlay was created outside a world.
 */
package melrinor.seamless.client.gui;

import melrinor.seamless.Seamless;
import melrinor.seamless.client.gui.widgets.ModernButton;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * Invisible, inactive anchor widget that holds the Seamless quick-access buttons
 * (friends, server, join) shown at the right edge of a screen.
 */
public class SeamlessOverlay extends class_339 {
    private static final int BUTTON_WIDTH = 130;
    private static final int BUTTON_HEIGHT = 22;
    private static final int BUTTON_SPACING = 4;
    private static final int BUTTON_GROUP_WIDTH = BUTTON_WIDTH;
    /**
     * Three buttons and two gaps: 22 + 4 + 22 + 4 + 22 = 74.
     */
    private static final int BUTTON_GROUP_HEIGHT = BUTTON_HEIGHT + BUTTON_SPACING + BUTTON_HEIGHT + BUTTON_SPACING + BUTTON_HEIGHT;
    private static final int RIGHT_MARGIN = 14;
    private static final int TOP_OFFSET = 52;
    private final class_437 parent;
    private final List<ModernButton> buttons = new ArrayList<>();
    private final boolean isInGame;
    private int screenWidth;
    private int screenHeight;
    /**
     * The anchor values stay 0 until initButtons runs.
     */
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int anchorHeight;

    public SeamlessOverlay(int x, int y, int width, int height, class_437 parent, boolean isInGame) {
        super(x, y, width, height, class_2561.method_43473());
        this.parent = parent;
        this.isInGame = isInGame;
        // Turning off both flags keeps the overlay widget from drawing or reacting; its buttons
        // get their own flags set on.
        this.field_22764 = false;
        this.field_22763 = false;
    }

	/**
	 * Rebuilds the buttons, anchored to the right edge and vertically centered
	 * for the given screen size.
	 */
	public void initButtons(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Clearing first means calling this again, for a new screen size, replaces the buttons
        // instead of adding another three.
        this.buttons.clear();

        // Example: on a 480x270 screen startX = 480 - 130 - 14 = 336 and startY = (270 - 74) / 2 =
        // 98.
        int startX = screenWidth - BUTTON_GROUP_WIDTH - RIGHT_MARGIN;
        int startY = (screenHeight - BUTTON_GROUP_HEIGHT) / 2;

        this.anchorX = startX;
        this.anchorY = startY;
        this.anchorWidth = BUTTON_GROUP_WIDTH;
        this.anchorHeight = BUTTON_GROUP_HEIGHT;

        // The widget's own position and size match the button group, so its bounds cover the
        // buttons.
        this.method_46421(this.anchorX);
        this.method_46419(this.anchorY);
        this.method_25358(this.anchorWidth);
        this.method_53533(this.anchorHeight);

        ModernButton friendsButton = ModernButton.builder(
            class_2561.method_43471("seamless.button.friends"),
            () -> onFriendsClick()
        )
        .bounds(startX, startY, BUTTON_WIDTH, BUTTON_HEIGHT)
        .size(ModernButton.ButtonSize.MEDIUM)
        .variant(ModernButton.ButtonVariant.SECONDARY)
        .build();
        // Visibility and activity are set on each button explicitly.
        friendsButton.field_22764 = true;
        friendsButton.field_22763 = true;
        this.buttons.add(friendsButton);

        ModernButton serverButton = ModernButton.builder(
            class_2561.method_43471("seamless.button.server"),
            () -> onServerClick()
        )
        .bounds(startX, startY + BUTTON_HEIGHT + BUTTON_SPACING, BUTTON_WIDTH, BUTTON_HEIGHT)
        .size(ModernButton.ButtonSize.MEDIUM)
        .variant(ModernButton.ButtonVariant.SECONDARY)
        .build();
        serverButton.field_22764 = true;
        serverButton.field_22763 = true;
        this.buttons.add(serverButton);

        // The third button starts two rows down, at startY + 52.
        ModernButton joinButton = ModernButton.builder(
            class_2561.method_43471("seamless.button.join"),
            () -> onJoinClick()
        )
        .bounds(startX, startY + BUTTON_HEIGHT + BUTTON_SPACING + BUTTON_HEIGHT + BUTTON_SPACING, BUTTON_WIDTH, BUTTON_HEIGHT)
        .size(ModernButton.ButtonSize.MEDIUM)
        .variant(ModernButton.ButtonVariant.SECONDARY)
        .build();
        joinButton.field_22764 = true;
        joinButton.field_22763 = true;
        this.buttons.add(joinButton);
    }

    /**
     * Gets all buttons.
     */
    public List<ModernButton> getButtons() {
        // Returns the live list, which initButtons clears and refills, so holders see the rebuilt
        // buttons.
        return buttons;
    }

    public int getAnchorX() { return anchorX; }
    public int getAnchorY() { return anchorY; }
    public int getAnchorWidth() { return anchorWidth; }
    public int getAnchorHeight() { return anchorHeight; }

    public List<ModernButton> getCurrentButtons() {
        // A snapshot that does not change when initButtons runs again.
        return new ArrayList<>(buttons);
    }

    private void onFriendsClick() {
        class_310 mc = class_310.method_1551();
        try {
            // Try to use SeamlessScreens if available
            Class<?> screensClass = Class.forName("melrinor.seamless.client.gui.SeamlessScreens");
            Method method = screensClass.getMethod("createFriendsScreen", class_437.class);
            // Static factory, so the receiver is null; the screen's parent is this overlay's
            // parent.
            class_437 screen = (class_437) method.invoke(null, parent);
            mc.method_1507(screen);
        } catch (Exception e) {
            Seamless.LOG.error("Failed to open Friends screen", e);
            mc.method_1507(new SimpleScreen(parent, class_2561.method_43470("Error"), "Could not open friends screen."));
        }
    }

	private void onServerClick() {
        class_310 mc = class_310.method_1551();

        // Check if we're in a world - if not, show warning
        if (!isInGame) {
            // Without a world only this warning is shown and no host screen is looked up.
            mc.method_1507(new SimpleScreen(
                parent,
                class_2561.method_43471("seamless.warning.no_world"),
                "You must enter a world first before you can host a server. Please open a singleplayer world and try again."
            ));
            return;
        }

        try {
            // Try to use SeamlessScreens if available
            Class<?> screensClass = Class.forName("melrinor.seamless.client.gui.SeamlessScreens");
            Method method = screensClass.getMethod("createHostScreen", class_437.class);
            class_437 screen = (class_437) method.invoke(null, parent);
            mc.method_1507(screen);
        } catch (Exception e) {
            Seamless.LOG.error("Failed to open Host screen", e);
            mc.method_1507(new SimpleScreen(parent, class_2561.method_43470("Error"), "Could not open server screen."));
        }
    }

    private void onJoinClick() {
        class_310 mc = class_310.method_1551();
        try {
            // Try to use SeamlessScreens if available
            Class<?> screensClass = Class.forName("melrinor.seamless.client.gui.SeamlessScreens");
            Method method = screensClass.getMethod("createJoinScreen", class_437.class);
            class_437 screen = (class_437) method.invoke(null, parent);
            mc.method_1507(screen);
        } catch (Exception e) {
            Seamless.LOG.error("Failed to open Join screen", e);
            mc.method_1507(new SimpleScreen(parent, class_2561.method_43470("Error"), "Could not open join screen."));
        }
    }

    /**
     * Intentionally empty: the overlay draws nothing of its own.
     */
    @Override
    protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {

    }

    @Override
    protected void method_47399(class_6382 narrationElementOutput) {
        // Narration announces the overlay title.
        narrationElementOutput.method_37034(class_6381.field_33788, class_2561.method_43471("seamless.overlay.title"));
    }
}
