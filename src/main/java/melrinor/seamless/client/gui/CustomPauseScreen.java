/*
 * Builds a pause menu with two button columns, both laid out in method_25426 from the current
 * width and height. A centered stack holds the usual actions: resume, advancements, stats,
 * feedback and bug links, options, LAN and quit. A right-hand column holds icon buttons for
 * seamless pages. Every screen it opens is handed this screen in its constructor or in the
 * LinkOpener call. The showPauseMenu flag decides whether closing resumes play or goes back to the
 * parent screen.
 */
package melrinor.seamless.client.gui;

import melrinor.seamless.client.gui.util.LinkOpener;
import melrinor.seamless.client.gui.widgets.DarkIconButton;
import melrinor.seamless.client.gui.widgets.ModernButton;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_429;
import net.minecraft.class_436;
import net.minecraft.class_437;
import net.minecraft.class_447;
import net.minecraft.class_457;
import net.minecraft.class_5522;

public class CustomPauseScreen extends class_437 {
    /**
     * W is a full-width row; HALF is the width of each of two side-by-side buttons.
     */
    private static final int W = 200;
    private static final int HALF = 98;
    private static final int H = 22;
    private static final int GAP = 6;
    private static final int RIGHT_MARGIN = 24;
    private static final int TOP_OFFSET = 72;

    private final class_437 parent;
    private final boolean showPauseMenu;

    /**
     * Builds a texture id in the seamless namespace; "invite" becomes
     * seamless:textures/gui/invite.png.
     */
    private static class_2960 icon(String name) {
        return class_2960.method_60655("seamless", "textures/gui/" + name + ".png");
    }

    public CustomPauseScreen(class_437 parent, boolean showPauseMenu) {
        super(class_2561.method_43471("menu.game"));
        this.parent = parent;
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        int cx = this.field_22789 / 2;
        int lx = cx - W / 2;
        // For example, a width of 854 gives cx = 427, lx = 327 and secondHalfX = 327 + 98 + 6 =
        // 431.
        int secondHalfX = lx + HALF + GAP;
        // Rows start a quarter of the way down and step by 28, a 22-pixel button plus a 6-pixel
        // gap. At a height of 480 they sit at y 128, 156, 184, 212 and 240.
        int y = this.field_22790 / 4 + 8;

        this.method_37063(ModernButton.builder(class_2561.method_43471("menu.returnToGame"), this::onReturnToGame)
                .bounds(lx, y, W, H).variant(ModernButton.ButtonVariant.PRIMARY).build());
        y += 28;

        this.method_37063(ModernButton.builder(class_2561.method_43471("gui.advancements"), this::openAdvancements)
                .bounds(lx, y, HALF, H).variant(ModernButton.ButtonVariant.SECONDARY).build());
        this.method_37063(ModernButton.builder(class_2561.method_43471("gui.stats"), this::openStats)
                .bounds(secondHalfX, y, HALF, H).variant(ModernButton.ButtonVariant.SECONDARY).build());
        y += 28;

        this.method_37063(linkBtn(lx, y, class_2561.method_43471("menu.sendFeedback"), "https://feedback.minecraft.net/"));
        this.method_37063(linkBtn(secondHalfX, y, class_2561.method_43471("menu.reportBugs"), "https://bugs.mojang.com/browse/MC"));
        y += 28;

        this.method_37063(ModernButton.builder(class_2561.method_43471("menu.options"),
                () -> this.field_22787.method_1507(new class_429(this, this.field_22787.field_1690)))
                .bounds(lx, y, HALF, H).variant(ModernButton.ButtonVariant.SECONDARY).build());
        ModernButton lan = ModernButton.builder(class_2561.method_43471("menu.shareToLan"),
                () -> this.field_22787.method_1507(new class_436(this)))
                .bounds(secondHalfX, y, HALF, H).variant(ModernButton.ButtonVariant.SECONDARY).build();
        // The && short-circuits, so method_1576 is only called when method_1496 is true. The
        // button is active only when, in addition, that server's method_3860 is false.
        lan.field_22763 = this.field_22787.method_1496() && !this.field_22787.method_1576().method_3860();
        this.method_37063(lan);
        y += 28;

        this.method_37063(ModernButton.builder(class_2561.method_43471("menu.returnToMenu"), this::onReturnToMenu)
                .bounds(lx, y, W, H).variant(ModernButton.ButtonVariant.DANGER).build());

        // The right column keeps a 24-pixel right margin and starts at a fixed y of 72 whatever
        // the height. At a width of 854, rx = 854 - 200 - 24 = 630, with rows at 72, 100, 128, 156
        // and 184.
        int rx = this.field_22789 - W - RIGHT_MARGIN;
        int ry = TOP_OFFSET;
        addRight(rx, ry, "invite", class_2561.method_43470("Invite"), () ->
                this.field_22787.method_1507(new SimpleScreen(this, class_2561.method_43470("Invite"), "Placeholder: Invite")));
        ry += 28;
        addRight(rx, ry, "social", class_2561.method_43470("Social"), () -> this.field_22787.method_1507(new class_5522(this)));
        ry += 28;
        addRight(rx, ry, "wardrobe", class_2561.method_43470("Wardrobe"), () ->
                this.field_22787.method_1507(new SimpleScreen(this, class_2561.method_43470("Wardrobe"), "Placeholder")));
        ry += 28;
        addRight(rx, ry, "pictures", class_2561.method_43470("Pictures"), () ->
                this.field_22787.method_1507(new SimpleScreen(this, class_2561.method_43470("Pictures"), "Placeholder")));
        ry += 28;
        addRight(rx, ry, "settings", class_2561.method_43470("Settings"), () ->
                this.field_22787.method_1507(new SimpleScreen(this, class_2561.method_43470("Settings"), "Placeholder")));
    }

    private ModernButton linkBtn(int x, int y, class_2561 text, String url) {
        // Links are not opened directly: the URL and this screen go to LinkOpener.openConfirm.
        return ModernButton.builder(text, () -> LinkOpener.openConfirm(this, url))
                .bounds(x, y, HALF, H).variant(ModernButton.ButtonVariant.SECONDARY).build();
    }

    private void openAdvancements() {
        // Does nothing unless the client and its method_1562 value exist, because the advancements
        // screen is built from that value's method_2869 result.
        if (this.field_22787 != null && this.field_22787.method_1562() != null) {
            this.field_22787.method_1507(new class_457(this.field_22787.method_1562().method_2869(), this));
        }
    }

    private void openStats() {
        // The same guard for stats: the screen is built from field_1724's method_3143 result, so
        // that field must be set.
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            this.field_22787.method_1507(new class_447(this, this.field_22787.field_1724.method_3143()));
        }
    }

    private void addRight(int x, int y, String iconName, class_2561 label, Runnable action) {
        // Adapts a plain Runnable to the button's press callback and ignores the pressed-button
        // argument.
        this.method_37063(new DarkIconButton(x, y, W, H, label, b -> action.run(), icon(iconName)));
    }

    private void onReturnToGame() {
        if (this.field_22787 != null) {
            // Clears the current screen first and then calls method_1612 on field_1729, in that
            // order.
            this.field_22787.method_1507(null);
            this.field_22787.field_1729.method_1612();
        }
    }

    private void onReturnToMenu() {
        if (this.field_22787 != null) {
            this.field_22787.method_72099();
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only delegates, so everything drawn comes from the superclass and the added widgets.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        // As a pause menu, closing takes the same path as the resume button; otherwise it returns
        // to the parent.
        if (showPauseMenu) {
            onReturnToGame();
        } else if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }
}
