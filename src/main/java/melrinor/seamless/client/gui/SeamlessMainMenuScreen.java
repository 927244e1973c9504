/*
 * Shows a centered column of six navigation buttons under a title with a short accent line, plus a
 * back button near the bottom. Each navigation button replaces the current screen with one built
 * by SeamlessScreens and passes this screen as its parent. The back button and closing the screen
 * both go back to the screen this one was opened from.
 */
package melrinor.seamless.client.gui;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;
import melrinor.seamless.client.gui.widgets.ModernButton;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Main Seamless overview screen.
 *
 * Shows navigation buttons for:
 * - Friends
 * - Messages
 * - Server hosting
 * - Join server
 * - Settings
 * - Support
 */
public class SeamlessMainMenuScreen extends class_437 {
    private final class_437 parent;

    private static final int BUTTON_WIDTH = 220;
    private static final int BUTTON_HEIGHT = 22;
    /**
     * Buttons are stepped by height plus spacing, 28 pixels, so the sixth starts 140 below the
     * first.
     */
    private static final int BUTTON_SPACING = 6;

    public SeamlessMainMenuScreen(class_437 parent) {
        super(class_2561.method_43471("seamless.overlay.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int centerX = this.field_22789 / 2;
        // The column starts a quarter of the way down plus 44, e.g. 164 on a 480-high screen,
        // which puts the last button's top at 304.
        int startY = this.field_22790 / 4 + 44;
        // Left edge that centers the 220-wide column.
        int buttonX = centerX - BUTTON_WIDTH / 2;

        this.method_37063(ModernButton.builder(
            class_2561.method_43471("seamless.button.friends"),
            this::onFriendsClick
        )
        .bounds(buttonX, startY, BUTTON_WIDTH, BUTTON_HEIGHT)
        .variant(ModernButton.ButtonVariant.SECONDARY)
        .build());

        this.method_37063(ModernButton.builder(
            class_2561.method_43471("seamless.button.messages"),
            this::onMessagesClick
        )
        .bounds(buttonX, startY + (BUTTON_HEIGHT + BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT)
        .variant(ModernButton.ButtonVariant.SECONDARY)
        .build());

        this.method_37063(ModernButton.builder(
            class_2561.method_43471("seamless.button.server"),
            this::onServerClick
        )
        .bounds(buttonX, startY + (BUTTON_HEIGHT + BUTTON_SPACING) * 2, BUTTON_WIDTH, BUTTON_HEIGHT)
        .variant(ModernButton.ButtonVariant.SECONDARY)
        .build());

        // Join is the only button drawn with the PRIMARY variant, which sets it apart from the
        // others.
        this.method_37063(ModernButton.builder(
            class_2561.method_43471("seamless.button.join"),
            this::onJoinClick
        )
        .bounds(buttonX, startY + (BUTTON_HEIGHT + BUTTON_SPACING) * 3, BUTTON_WIDTH, BUTTON_HEIGHT)
        .variant(ModernButton.ButtonVariant.PRIMARY)
        .build());

        this.method_37063(ModernButton.builder(
            class_2561.method_43471("seamless.button.settings"),
            this::onSettingsClick
        )
        .bounds(buttonX, startY + (BUTTON_HEIGHT + BUTTON_SPACING) * 4, BUTTON_WIDTH, BUTTON_HEIGHT)
        .variant(ModernButton.ButtonVariant.SECONDARY)
        .build());

        this.method_37063(ModernButton.builder(
            class_2561.method_43471("seamless.button.support"),
            this::onSupportClick
        )
        .bounds(buttonX, startY + (BUTTON_HEIGHT + BUTTON_SPACING) * 5, BUTTON_WIDTH, BUTTON_HEIGHT)
        .variant(ModernButton.ButtonVariant.SECONDARY)
        .build());

        // Pinned 32 pixels above the bottom edge and centered, independent of the column above it.
        this.method_37063(ModernButton.builder(
            class_2561.method_43471("gui.back"),
            () -> this.field_22787.method_1507(parent)
        )
        .bounds(this.field_22789 / 2 - 90, this.field_22790 - 32, 180, BUTTON_HEIGHT)
        .variant(ModernButton.ButtonVariant.SECONDARY)
        .build());
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        super.method_25394(guiGraphics, mouseX, mouseY, delta);
        // Title centered at y 20, then a 120-pixel-wide, 1-pixel-high accent line under it; both
        // are drawn after the widgets.
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, SeamlessGuiTheme.TEXT_PRIMARY);
        guiGraphics.method_25294(this.field_22789 / 2 - 60, 32, this.field_22789 / 2 + 60, 33, SeamlessGuiTheme.ACCENT_INFO);
    }

    /**
     * Each handler passes this screen as parent, so the opened screen's back action returns here.
     */
    private void onFriendsClick() {
        this.field_22787.method_1507(SeamlessScreens.createFriendsScreen(this));
    }

    private void onMessagesClick() {
        this.field_22787.method_1507(SeamlessScreens.createMessagesScreen(this));
    }

    private void onServerClick() {
        this.field_22787.method_1507(SeamlessScreens.createHostScreen(this));
    }

    private void onJoinClick() {
        this.field_22787.method_1507(SeamlessScreens.createJoinScreen(this));
    }

    private void onSettingsClick() {
        this.field_22787.method_1507(SeamlessScreens.createSettingsScreen(this));
    }

    private void onSupportClick() {
        this.field_22787.method_1507(SeamlessScreens.createSupportScreen(this));
    }

    @Override
    public void method_25419() {
        // Closing the screen returns to the parent instead of leaving the menu stack.
        this.field_22787.method_1507(parent);
    }
}
