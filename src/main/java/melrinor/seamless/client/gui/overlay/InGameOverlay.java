/*
 * Draws a hosting status panel in the top-right corner of the window that can be collapsed to a 20
 * pixel strip or expanded to 100 pixels. Each render rereads the client's integrated server and
 * the HostController. If there is neither a running server nor active hosting, it marks itself
 * invisible and draws nothing. Otherwise it repositions and resizes itself before drawing, so the
 * click handling in mouseClicked tests against the bounds from the most recent render. The
 * minimized flag is the only layout state carried between frames, and only a left click on the
 * toggle box changes it.
 */
package melrinor.seamless.client.gui.overlay;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;
import melrinor.seamless.hosting.HostController;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.minecraft.server.MinecraftServer;

/**
 * Overlay-Widget, das einen Statusbereich oben rechts fuer Server-Hosting anzeigt.
 *
 * Steuert sich selbst: erscheint nur, wenn ein Server laeuft oder gehostet wird;
 * verschwindet sonst.
 *
 * Features:
 * - Statusanzeige (Online/Wird gestartet)
 * - Spieleranzahl (wenn Server laeuft)
 * - Anzeige des aktuellen Codes
 * - Minimierungsumschalter
 */
public class InGameOverlay extends class_339 {

    private final HostController hostController;
    /**
     * visible is set on each render from server and hosting state.
     */
    private boolean visible = false;
    /**
     * Flipped only by a left click on the toggle box, and picks the 20 or 100 pixel height on the
     * next render.
     */
    private boolean minimized = false;

    /**
     * The width is used for drawing, for the border strips and for placing the toggle box 20
     * pixels left of the right edge, so changing it moves all three together.
     */
    private static final int OVERLAY_WIDTH = 200;
    private static final int OVERLAY_HEIGHT_MINIMIZED = 20;
    private static final int OVERLAY_HEIGHT_EXPANDED = 100;

    public InGameOverlay(HostController hostController) {
        // Starts at 0,0 with the expanded height; render replaces position and size every frame,
        // so these are only the values until the first visible render.
        super(0, 0, OVERLAY_WIDTH, OVERLAY_HEIGHT_EXPANDED, class_2561.method_43473());
        this.hostController = hostController;
        this.visible = true;
        this.field_22763 = true;
    }

    public void renderOverlay(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        method_48579(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // serverRunning is false when there is no server object, and that also guards the player
        // count lookup further down from a null server.
        MinecraftServer server = class_310.method_1551().method_1576();
        boolean serverRunning = server != null && server.method_3860();

        // Example: hosting has begun but the server is not running yet, so the panel shows the
        // "Wird gestartet..." status. With neither true, the panel hides and returns before any
        // drawing.
        if (!serverRunning && !hostController.isHosting()) {
            visible = false;
            return;
        }

        visible = true;
        int height = minimized ? OVERLAY_HEIGHT_MINIMIZED : OVERLAY_HEIGHT_EXPANDED;

        class_310 mc = class_310.method_1551();
        int screenWidth = mc.method_22683().method_4486();
        // Keeps an 8 pixel margin from the right edge, e.g. a window 854 wide gives x = 854 - 200
        // - 8 = 646.
        int x = screenWidth - OVERLAY_WIDTH - 8;
        int y = 8;

        // Storing the bounds here is what makes mouseClicked and the inherited bounds check line
        // up with the panel that was drawn; until then they stay at 0,0.
        method_46421(x);
        method_46419(y);
        method_25358(OVERLAY_WIDTH);
        method_53533(height);

        // Panel-Hintergrund mit Schatten und Farbverlauf.
        int panelTop = SeamlessGuiTheme.withAlpha(SeamlessGuiTheme.lighten(SeamlessGuiTheme.PANEL_BG, 0.08f), 210);
        int panelBottom = SeamlessGuiTheme.withAlpha(SeamlessGuiTheme.darken(SeamlessGuiTheme.PANEL_BG, 0.10f), 210);
        // The shadow is offset 2 right and 3 down and drawn first, so the gradient panel covers
        // all of it except a thin edge.
        guiGraphics.method_25294(x + 2, y + 3, x + OVERLAY_WIDTH + 2, y + height + 3, SeamlessGuiTheme.PANEL_SHADOW);
        guiGraphics.method_25296(x, y, x + OVERLAY_WIDTH, y + height, panelTop, panelBottom);

        int border = SeamlessGuiTheme.PANEL_BORDER;
        // Four one pixel strips, drawn in the order top, bottom, left, right, frame the panel at
        // its current height.
        guiGraphics.method_25294(x, y, x + OVERLAY_WIDTH, y + 1, border);
        guiGraphics.method_25294(x, y + height - 1, x + OVERLAY_WIDTH, y + height, border);
        guiGraphics.method_25294(x, y, x + 1, y + height, border);
        guiGraphics.method_25294(x + OVERLAY_WIDTH - 1, y, x + OVERLAY_WIDTH, y + height, border);

        class_327 font = class_310.method_1551().field_1772;

        guiGraphics.method_25303(font, "Seamless", x + 8, y + 6, SeamlessGuiTheme.TEXT_PRIMARY);

        String toggleText = minimized ? "v" : "^";
        int toggleX = x + OVERLAY_WIDTH - 20;
        // The toggle box is 15 wide and 12 tall, starting at toggleX and y + 4; with x = 646 it
        // spans 826 to 840. mouseClicked repeats the same box, so both must change together.
        boolean toggleHovered = mouseX >= toggleX && mouseX < toggleX + 15 && mouseY >= y + 4 && mouseY < y + 16;
        if (toggleHovered) {
            guiGraphics.method_25294(toggleX, y + 4, toggleX + 15, y + 16, SeamlessGuiTheme.BACKGROUND_HOVER);
        }
        guiGraphics.method_25303(font, toggleText, toggleX + 4, y + 6, SeamlessGuiTheme.TEXT_PRIMARY);

        if (!minimized) {
            // The "Wird gestartet..." text can only appear while hosting without a running server,
            // because otherwise the panel returned early.
            String status = serverRunning ? "Online" : "Wird gestartet...";
            int statusColor = serverRunning ? SeamlessGuiTheme.ACCENT_ONLINE : SeamlessGuiTheme.ACCENT_WARNING;
            guiGraphics.method_25303(font, "Status: " + status, x + 8, y + 26, statusColor);

            if (serverRunning) {
                // The player line appears only when the server runs, which also guarantees server
                // is non-null here.
                int playerCount = server.method_3760().method_14574();
                int maxPlayers = server.method_3760().method_14592();
                guiGraphics.method_25303(font, "Spieler: " + playerCount + "/" + maxPlayers, x + 8, y + 40, SeamlessGuiTheme.TEXT_SECONDARY);
            }

            var code = hostController.getCurrentCode();
            // Rows at y + 26, y + 40 and y + 56 fit within the 100 pixel expanded height; the code
            // row is skipped for a null or empty code.
            if (code != null && !code.isEmpty()) {
                guiGraphics.method_25303(font, "Code: " + code, x + 8, y + 56, SeamlessGuiTheme.CODE_TEXT);
            }
        }
    }

    /**
     * Returns true only for button 0 inside the toggle box, after flipping minimized. Any other
     * click, including one elsewhere on the panel, returns false and is not consumed.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (method_25405(mouseX, mouseY) && button == 0) {
            int toggleX = method_46426() + OVERLAY_WIDTH - 20;
            if (mouseX >= toggleX && mouseX < toggleX + 15 && mouseY >= method_46427() + 4 && mouseY < method_46427() + 16) {
                minimized = !minimized;
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Forwards to the coordinate based mouseClicked, using values taken from the click object.
        return mouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245());
    }

    @Override
    protected void method_47399(class_6382 narrationElementOutput) {
        narrationElementOutput.method_37034(class_6381.field_33788, class_2561.method_43470("Seamless InGame Overlay"));
    }

    /**
     * Reports the outcome of the latest render call; before any render it holds the value set in
     * the constructor.
     */
    public boolean isVisible() {
        return visible;
    }
}
