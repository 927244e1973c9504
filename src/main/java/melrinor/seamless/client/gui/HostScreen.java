/*
 * Builds and drives the hosting screen: a centred window with a player list in one column and, in
 * the other, the session code plus game-mode and difficulty cyclers, with a start/stop button and
 * a back button. method_25426 computes the layout once. updateUI runs on every render and re-reads
 * the hosting flag, the session code and the integrated server's game type and difficulty, so
 * labels and field_22763 flags follow changes made elsewhere. Starting runs
 * hostController.startHosting on a separate thread, and its callbacks go back through mc.execute
 * before touching widgets. Stopping first asks for confirmation on a class_410 screen.
 */
package melrinor.seamless.client.gui;

import melrinor.seamless.Seamless;
import melrinor.seamless.client.ClientManager;
import melrinor.seamless.client.gui.notify.SeamlessNotifications;
import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;
import melrinor.seamless.client.gui.widgets.CodeDisplay;
import melrinor.seamless.client.gui.widgets.ModernButton;
import melrinor.seamless.client.gui.widgets.ModernPanel;
import melrinor.seamless.client.gui.widgets.PlayerListWidget;
import melrinor.seamless.hosting.HostController;

import java.util.UUID;

import net.minecraft.class_11560;
import net.minecraft.class_1267;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3336;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.server.MinecraftServer;

public class HostScreen extends BaseScreen {

    /**
     * Upper bound on window width. method_25426 also keeps 40 px free on each side, so on a
     * 500-wide screen the window is 420 wide.
     */
    private static final int WINDOW_W     = 600;
    private static final int WINDOW_H_MIN = 300;
    /**
     * Spacing between the two columns, between the mode and difficulty buttons, and between the
     * stacked sections on narrow screens.
     */
    private static final int GAP          = 8;

    /**
     * Holds the real hosting state and the current session code. The screen's own isHosting is
     * overwritten from it in updateUI.
     */
    private final HostController hostController;

    private ModernButton   startStopButton;
    private ModernButton   gameModeButton;
    private ModernButton   difficultyButton;
    private CodeDisplay    codeDisplay;
    private PlayerListWidget playerList;
    private ModernPanel    windowPanel;

    /**
     * This text also acts as state: the exact value "Starting..." keeps isHosting true in updateUI
     * and selects the status label in method_25394, so the literal must match in all three places.
     */
    private String     statusMessage = "";
    private boolean    isHosting;
    /**
     * These are only shown values until a server is running and hosting. From then on updateUI
     * replaces them with the server's own settings on every frame.
     */
    private class_1934 currentGameType  = class_1934.field_9215;
    private class_1267 currentDifficulty = class_1267.field_5802;

    public HostScreen(class_437 parent, HostController hostController) {
        super(parent, class_2561.method_43470("Server"));
        this.hostController = hostController;
        this.isHosting      = hostController.isHosting();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Re-read here because hosting may have started or stopped while another screen, such as
        // the stop confirmation, was shown.
        isHosting = hostController.isHosting();

        // The window keeps 40 px margins at the sides and 60 px at top and bottom, then shifts 20
        // px above centre. For example, on 854x480 this gives ww = 600, wh = 360, wx = 127 and wy
        // = 40.
        int ww = Math.min(WINDOW_W, field_22789 - 80);
        int wh = Math.min(560, field_22790 - 120);
        int wx = (field_22789 - ww) / 2;
        int wy = (field_22790 - wh) / 2 - 20;

        windowPanel = ModernPanel.builder().bounds(wx, wy, ww, wh).padding(8).build();
        method_37063(windowPanel);

        int innerX = wx + 8;
        int innerW = ww - 16;
        int topY   = wy + 8 + 12; // +12 for section label
        // Reserves 60 px of the window height: 8 at the top and 52 at the bottom for the status
        // line and the start/stop button. With wh = 360, contentH is 300, and with innerW = 584,
        // colW is 288.
        int contentH = wh - 8 - 52;
        int colW   = (innerW - GAP) / 2;

        // ── Left column: Player list ──────────────────────────────────────
        boolean narrow = field_22789 < 500;
        int leftX = innerX;
        int leftY = topY;
        // Below 500 px of screen width the columns stack. The player list then takes the full
        // inner width and half the content height, and the session controls move below it.
        int leftW = narrow ? innerW : colW;
        int leftH = narrow ? contentH / 2 : contentH;

        // The list is built with the hosting flag as it stands now. Its contents are refreshed
        // later through updatePlayers.
        playerList = new PlayerListWidget(leftX, leftY, leftW, leftH, isHosting);
        playerList.setOnKick(this::kickPlayer);
        playerList.setOnBan(this::banPlayer);
        method_37063(playerList);

        // ── Right column: Session code + Controls ─────────────────────────
        int rightX = narrow ? innerX : innerX + colW + GAP;
        // When stacked, the session section starts GAP below the player list. Otherwise it shares
        // the list's top edge.
        int rightY = narrow ? topY + leftH + GAP : topY;
        int rightW = narrow ? innerW : colW;

        int codeH = 72;
        codeDisplay = new CodeDisplay(rightX, rightY, rightW, codeH);
        String current = hostController.getCurrentCode();
        // Shows an existing code when the screen is reopened during a session. A null or empty
        // code leaves the display as constructed.
        if (current != null && !current.isEmpty()) codeDisplay.setCode(current);
        method_37063(codeDisplay);
        method_37063(codeDisplay.initCopyButton());

        int btnY = rightY + codeH + 6;
        // The two cycler buttons share the right column with GAP between them. With rightW = 288,
        // each button is 140 wide.
        int btnW = (rightW - GAP) / 2;
        int btnH = 22;

        gameModeButton = ModernButton.builder(
                class_2561.method_43470("Mode: " + gameModeName(currentGameType) + " v"),
                this::cycleGameMode
        ).bounds(rightX, btnY, btnW, btnH)
         .variant(ModernButton.ButtonVariant.SECONDARY).build();
        // field_22763 follows isHosting here. updateUI reapplies it every frame, so the initial
        // value only matters before the first render.
        gameModeButton.field_22763 = isHosting;
        method_37063(gameModeButton);

        difficultyButton = ModernButton.builder(
                class_2561.method_43470("Difficulty: " + difficultyName(currentDifficulty) + " v"),
                this::cycleDifficulty
        ).bounds(rightX + btnW + GAP, btnY, btnW, btnH)
         .variant(ModernButton.ButtonVariant.SECONDARY).build();
        difficultyButton.field_22763 = isHosting;
        method_37063(difficultyButton);

        // The start/stop button is 200 px wide, centred on the window, with its top 32 px above
        // the window's bottom edge.
        int startStopY = wy + wh - 8 - 24;
        class_2561 startStopText = isHosting ? class_2561.method_43470("Stop Server") : class_2561.method_43470("Start Server");
        startStopButton = ModernButton.builder(startStopText, this::onStartStop)
                .bounds(wx + ww / 2 - 100, startStopY, 200, 22)
                .variant(isHosting ? ModernButton.ButtonVariant.SECONDARY : ModernButton.ButtonVariant.PRIMARY).build();
        method_37063(startStopButton);

        int backX = wx + 8;
        // The back button sits 24 px above the window but never higher than y = 6.
        int backY = Math.max(6, wy - 24);
        method_37063(ModernButton.builder(class_2561.method_43470("Back"), this::method_25419)
                .bounds(backX, backY, 80, 20)
                .variant(ModernButton.ButtonVariant.SECONDARY).build());

        // Syncs labels and flags with the controller and server before the first frame.
        updateUI();
    }

    private void onStartStop() {
        class_310 mc = class_310.method_1551();
        if (isHosting) {
            // The confirmation screen replaces this one. Both answers end by passing this screen
            // back to method_1507, so the user always returns here.
            mc.method_1507(new class_410(
                    result -> {
                        if (result) {
                            // stopHosting runs directly inside the callback. The state reset, the
                            // notification and the screen switch are queued through mc.execute.
                            hostController.stopHosting();
                            mc.execute(() -> {
                                isHosting      = false;
                                statusMessage  = "";
                                updateUI();
                                SeamlessNotifications.debug(class_2561.method_43470("Server stopped."));
                                mc.method_1507(this);
                            });
                        } else {
                            mc.method_1507(this);
                        }
                    },
                    class_2561.method_43470("Stop Server"),
                    class_2561.method_43470("Are you sure you want to stop the server?"),
                    class_2561.method_43470("Yes"),
                    class_2561.method_43470("Cancel")
            ));
        } else {
            UUID hostUuid = ClientManager.getUserAuth().getUserUuid();
            // Hosting needs the registered user's UUID. Without one, nothing starts and the flags
            // stay unchanged.
            if (hostUuid == null) {
                SeamlessNotifications.error(class_2561.method_43470("User not registered yet."));
                return;
            }
            // The flags are set before the worker starts so the button flips to "Stop Server" at
            // once. The "Starting..." text is what stops updateUI from clearing isHosting while
            // the controller is not yet hosting.
            isHosting     = true;
            statusMessage = "Starting...";
            updateUI();

            // startHosting runs on its own named thread, with 0 as its first argument. Both the
            // success and error callbacks wrap their work in mc.execute before touching widgets or
            // fields.
            new Thread(() -> hostController.startHosting(0, hostUuid, sessionCode ->
                mc.execute(() -> {
                    codeDisplay.setCode(sessionCode);
                    statusMessage = "Server is running!";
                    updateUI();
                    SeamlessNotifications.success(class_2561.method_43470("Server is running!"));
                    // Show hint if the port is not forwarded
                    if (!ClientManager.getServerHostManager().isPortForwarded()) {
                        int port = ClientManager.getServerHostManager().getPort();
                        SeamlessNotifications.debug(class_2561.method_43470("For internet players: Forward port " + port + " (TCP) on your router."));
                    }
                })
            , err -> mc.execute(() -> {
                // On failure the status text is replaced, so updateUI no longer treats the screen
                // as starting and the buttons fall back to their stopped state.
                isHosting     = false;
                statusMessage = "Failed to start server.";
                updateUI();
                SeamlessNotifications.error(class_2561.method_43470("Failed to start server: " + err));
            })), "Seamless-StartHosting").start();
        }
    }

    /**
     * Called from method_25426, after start, stop and each cycle, and on every method_25394 frame,
     * so it must tolerate the widget fields still being null before method_25426 has run.
     */
    private void updateUI() {
        // While a start is pending the controller is not hosting yet, but the screen already is.
        isHosting = hostController.isHosting() || "Starting...".equals(statusMessage);
        String code = hostController.getCurrentCode();
        if (code != null && !code.isEmpty() && codeDisplay != null) codeDisplay.setCode(code);

        // Game type and difficulty are read back from the integrated server only while hosting, so
        // the labels reflect changes made by any means. Otherwise the last chosen values remain.
        MinecraftServer server = class_310.method_1551().method_1576();
        if (server != null && isHosting) {
            currentGameType   = server.method_3790();
            currentDifficulty = server.method_27728().method_207();
        }

        if (gameModeButton != null) {
            gameModeButton.field_22763 = isHosting;
            gameModeButton.method_25355(class_2561.method_43470("Mode: " + gameModeName(currentGameType)));
        }
        if (difficultyButton != null) {
            difficultyButton.field_22763 = isHosting;
            difficultyButton.method_25355(class_2561.method_43470("Difficulty: " + difficultyName(currentDifficulty)));
        }
        if (startStopButton != null) {
            startStopButton.method_25355(isHosting ? class_2561.method_43470("Stop Server") : class_2561.method_43470("Start Server"));
            startStopButton.setVariant(isHosting ? ModernButton.ButtonVariant.SECONDARY : ModernButton.ButtonVariant.PRIMARY);
        }
        // The player list is refreshed only while hosting.
        if (isHosting && playerList != null) playerList.updatePlayers();
    }

    /**
     * Looks up the entry's UUID in the server's player list. If no server is running or the player
     * is not found, nothing happens.
     */
    private void kickPlayer(PlayerListWidget.PlayerEntry player) {
        MinecraftServer server = class_310.method_1551().method_1576();
        if (server == null) return;
        class_3222 sp = server.method_3760().method_14602(player.getUuid());
        if (sp != null) {
            // The player is sent the kick message, then the list is refreshed so the entry
            // disappears.
            sp.field_13987.method_52396(class_2561.method_43470("You were kicked."));
            if (playerList != null) playerList.updatePlayers();
        }
    }

    /**
     * Uses the same lookup as kickPlayer, so an entry with no matching online player is ignored
     * and only connected players can be banned from here.
     */
    private void banPlayer(PlayerListWidget.PlayerEntry player) {
        MinecraftServer server = class_310.method_1551().method_1576();
        if (server == null) return;
        class_3222 sp = server.method_3760().method_14602(player.getUuid());
        if (sp != null) {
            // The ban is added to the player list's ban list. If the call throws, a warning is
            // logged and the player is still disconnected.
            try {
                server.method_3760().method_14563().method_74006(new class_3336(new class_11560(sp.method_7334())));
            } catch (Exception e) {
                Seamless.LOG.warn("Ban not available");
            }
            sp.field_13987.method_52396(class_2561.method_43470("You were banned."));
            if (playerList != null) playerList.updatePlayers();
        }
    }

    /**
     * Advances to the next constant in declaration order and wraps from the last to the first.
     * With four constants, index 3 becomes (3 + 1) % 4 = 0. If the current value is not found, idx
     * stays 0 and the second constant is chosen.
     */
    private void cycleGameMode() {
        MinecraftServer server = class_310.method_1551().method_1576();
        if (server == null) return;
        class_1934[] valid = class_1934.values();
        int idx = 0;
        for (int i = 0; i < valid.length; i++) if (valid[i] == currentGameType) { idx = i; break; }
        currentGameType = valid[(idx + 1) % valid.length];
        // The new value is applied to the server first. updateUI then reads it back from the
        // server while hosting.
        server.method_3838(currentGameType);
        updateUI();
    }

    /**
     * Cycles the same way as cycleGameMode, wrapping at the end, and passes true as the second
     * argument to method_3776.
     */
    private void cycleDifficulty() {
        MinecraftServer server = class_310.method_1551().method_1576();
        if (server == null) return;
        class_1267[] vals = class_1267.values();
        int idx = 0;
        for (int i = 0; i < vals.length; i++) if (vals[i] == currentDifficulty) { idx = i; break; }
        currentDifficulty = vals[(idx + 1) % vals.length];
        server.method_3776(currentDifficulty, true);
        updateUI();
    }

    /**
     * Every constant has its own case, so the switch needs no default branch.
     */
    private static String gameModeName(class_1934 gameType) {
        return switch (gameType) {
            case field_9215 -> "Survival";
            case field_9220 -> "Creative";
            case field_9216 -> "Adventure";
            case field_9219 -> "Spectator";
        };
    }

    private static String difficultyName(class_1267 difficulty) {
        return switch (difficulty) {
            case field_5801 -> "Peaceful";
            case field_5805 -> "Easy";
            case field_5802 -> "Normal";
            case field_5807 -> "Hard";
        };
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        updateUI();

        if (windowPanel != null && !statusMessage.isEmpty()) {
            // The status text is centred on the window, 44 px above its bottom edge, which is just
            // above the start/stop button.
            int statusY = windowPanel.method_46427() + windowPanel.method_25364() - 8 - 36;
            guiGraphics.method_27534(field_22793, class_2561.method_43470(statusMessage),
                    windowPanel.method_46426() + windowPanel.method_25368() / 2, statusY, SeamlessGuiTheme.TEXT_SECONDARY);
        }

        MinecraftServer server = class_310.method_1551().method_1576();
        if (windowPanel != null && server != null) {
            int tx = windowPanel.method_46426() + windowPanel.method_25368() - 120;
            int ty = windowPanel.method_46427() + windowPanel.method_25364() - 30;
            boolean pub = server.method_3860();
            // The label is "Online" only when method_3860 returns true. Otherwise it reads
            // "Starting..." while a start is pending and "Offline" in every other case. The online
            // accent colour is used only for "Online".
            String statusLabel = pub ? "Online" : "Starting...".equals(statusMessage) ? "Starting..." : "Offline";
            guiGraphics.method_25303(field_22793, "Status: " + statusLabel, tx, ty, pub ? SeamlessGuiTheme.ACCENT_ONLINE : SeamlessGuiTheme.ACCENT_WARNING);
            if (pub) {
                // Current and maximum player counts are shown only when the label reads "Online".
                guiGraphics.method_25303(field_22793,
                        "Players: " + server.method_3760().method_14574()
                                + "/" + server.method_3760().method_14592(),
                        tx, ty + 10, SeamlessGuiTheme.TEXT_SECONDARY);
            }
        }

        // Section labels
        if (windowPanel != null) {
            int headerY = windowPanel.getContentY() + 2;
            guiGraphics.method_25303(field_22793, "Players", windowPanel.getContentX() + 4, headerY, SeamlessGuiTheme.TEXT_TERTIARY);
            // Repeats the width test from method_25426 so the labels follow the same column
            // layout. On narrow screens the Session label sits at the top of the code display.
            boolean narrow = field_22789 < 500;
            int sessionX = narrow ? windowPanel.getContentX() + 4
                    : windowPanel.getContentX() + windowPanel.getContentWidth() / 2 + GAP / 2 + 4;
            int sessionY = narrow ? (codeDisplay != null ? codeDisplay.method_46427() + 2 : headerY) : headerY;
            guiGraphics.method_25303(field_22793, "Session", sessionX, sessionY, SeamlessGuiTheme.TEXT_TERTIARY);
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Refreshes the player list on every tick while hosting, in addition to the refresh in
        // updateUI.
        if (isHosting && playerList != null) playerList.updatePlayers();
    }
}
