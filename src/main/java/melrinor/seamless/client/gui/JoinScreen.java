/*
 * Builds the join screen: a code panel with a filtered text field and a join button, and a history
 * panel listing previously entered codes. The two panels sit side by side or stacked, depending on
 * screen width. Submitting records the code, refreshes the list and clears the join button's
 * field_22763, then hands the code to joinController.joinByCode. On success it logs an event and
 * connects to the session's IP and port; on failure it logs, restores the button and shows the
 * error. Clicking a history row copies its code into the field, and closing resets the
 * controller's P2P join state.
 */
package melrinor.seamless.client.gui;

import melrinor.seamless.client.ClientManager;
import melrinor.seamless.client.gui.notify.SeamlessNotifications;
import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;
import melrinor.seamless.client.gui.widgets.ModernButton;
import melrinor.seamless.client.gui.widgets.ModernListWidget;
import melrinor.seamless.client.gui.widgets.ModernPanel;
import melrinor.seamless.client.gui.widgets.ModernTextField;
import melrinor.seamless.hosting.JoinController;
import melrinor.seamless.logging.ClientLogService;
import melrinor.seamless.session.SessionInfo;
import melrinor.seamless.util.FabricServerConnector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class JoinScreen extends BaseScreen {

    /**
     * Fixed width of both panels in either layout.
     */
    private static final int PANEL_W = 360;
    private static final int GAP     = 10;

    private final JoinController    joinController;
    /**
     * Each screen instance creates its own history manager in the constructor.
     */
    private final CodeHistoryManager codeHistoryManager;

    private ModernTextField  codeField;
    private ModernButton     joinButton;
    private ModernListWidget<CodeHistoryManager.CodeEntry> historyList;
    private ModernPanel      codePanel;
    private ModernPanel      historyPanel;

    private String statusMessage = "";
    /**
     * Colour used to draw statusMessage in method_25394.
     */
    private int    statusColor   = SeamlessGuiTheme.TEXT_SECONDARY;

    public JoinScreen(class_437 parent, JoinController joinController) {
        super(parent, class_2561.method_43471("seamless.button.join"));
        this.joinController      = joinController;
        this.codeHistoryManager  = new CodeHistoryManager();
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int cx       = field_22789 / 2;
        int topY     = 36;
        // Panel height is capped at 360 and otherwise leaves 80 px of screen height. At a height
        // of 400 it is 320.
        int contentH = Math.min(360, field_22790 - 80);

        // Below 730 px, the two panels and the gap, the code and history panels stack. Otherwise
        // they sit side by side around the centre, each 360 wide. For example, at width 1000, cx
        // is 500, so the left panel starts at 135 and the right at 505.
        boolean narrow = field_22789 < 2 * PANEL_W + GAP;
        int panelX, leftW;
        int rightX;

        if (narrow) {
            // Stack vertically on small screens
            leftW  = PANEL_W;
            // Centres the single column. At a width of 600, panelX = 300 - 180 = 120.
            panelX = cx - leftW / 2;
            rightX = panelX;

            int codePanelH = 120;
            codePanel = ModernPanel.builder()
                    .bounds(panelX, topY, leftW, codePanelH)
                    .padding(PADDING)
                    .build();
            method_37063(codePanel);

            int innerX = codePanel.method_46426() + PADDING;
            int innerW = leftW - PADDING * 2;

            // The field at +34 and the button at +62, each 22 high, both fit inside the 120 px
            // code panel.
            codeField = new ModernTextField(field_22793, innerX, topY + 34, innerW, 22,
                    class_2561.method_43471("seamless.invite.code"));
            // The same limit of 6 and the same filter are set in the side-by-side branch, so keep
            // the two in step. The pattern admits only ASCII letters and digits.
            codeField.method_1880(6);
            codeField.setFilterPattern("[A-Za-z0-9]*");
            method_37063(codeField);

            joinButton = ModernButton.builder(
                    class_2561.method_43471("seamless.invite.join"), this::onJoin)
                    .bounds(innerX, topY + 62, innerW, 22)
                    .variant(ModernButton.ButtonVariant.PRIMARY)
                    .build();
            method_37063(joinButton);

            int histY = topY + codePanelH + GAP;
            // The history panel takes the remaining height. With contentH = 320 it is 190 high,
            // and the list inside starts 26 px down and is 156 high.
            historyPanel = ModernPanel.builder()
                    .bounds(panelX, histY, leftW, contentH - codePanelH - GAP)
                    .padding(PADDING)
                    .build();
            method_37063(historyPanel);

            historyList = new ModernListWidget<>(
                    historyPanel.method_46426() + PADDING,
                    historyPanel.method_46427() + 26,
                    leftW - PADDING * 2,
                    historyPanel.method_25364() - 34,
                    this::renderHistoryEntry);

        } else {
            // Side by side
            leftW  = PANEL_W;
            int leftX  = cx - leftW - GAP / 2;
            rightX = cx + GAP / 2;

            codePanel = ModernPanel.builder()
                    .bounds(leftX, topY, leftW, contentH)
                    .padding(PADDING)
                    .build();
            method_37063(codePanel);

            codeField = new ModernTextField(field_22793, leftX + PADDING, topY + 40, leftW - PADDING * 2, 22,
                    class_2561.method_43471("seamless.invite.code"));
            codeField.method_1880(6);
            codeField.setFilterPattern("[A-Za-z0-9]*");
            method_37063(codeField);

            joinButton = ModernButton.builder(
                    class_2561.method_43471("seamless.invite.join"), this::onJoin)
                    .bounds(leftX + PADDING, topY + 68, leftW - PADDING * 2, 22)
                    .variant(ModernButton.ButtonVariant.PRIMARY)
                    .build();
            method_37063(joinButton);

            historyPanel = ModernPanel.builder()
                    .bounds(rightX, topY, leftW, contentH)
                    .padding(PADDING)
                    .build();
            method_37063(historyPanel);

            // The list starts 32 px below the panel top and is 40 px shorter than the panel.
            historyList = new ModernListWidget<>(
                    rightX + PADDING,
                    topY + 32,
                    leftW - PADDING * 2,
                    contentH - 40,
                    this::renderHistoryEntry);
        }

        // Both branches assign historyList, so this shared setup never sees null.
        historyList.setItemHeight(22);
        historyList.setOnEntryClick(entry -> {
            // Clicking an entry replaces the field's text with that entry's code.
            codeField.method_1852(entry.getCode());
            codeField.method_25365(true);
        });
        method_37063(historyList);
        // Fills the list from the stored history once the widget exists.
        updateHistoryList();

        method_48265(codeField);
        addBackButton();
    }

    /**
     * Row renderer for the history list. It draws the code 8 px from the left and the date 70 px
     * in from the right edge, both 6 px below the row top within the 22 px rows.
     */
    private void renderHistoryEntry(class_332 guiGraphics, CodeHistoryManager.CodeEntry entry,
                                    int x, int y, int w, int h, int mx, int my, boolean hovered, float pt) {
        guiGraphics.method_25303(field_22793, entry.getCode(), x + 8, y + 6, SeamlessGuiTheme.TEXT_PRIMARY);

        // Date on right
        String dateStr = new SimpleDateFormat("dd.MM. HH:mm")
                .format(new Date(entry.getTimestamp()));
        guiGraphics.method_25303(field_22793, dateStr, x + w - 70, y + 6, SeamlessGuiTheme.TEXT_TERTIARY);
    }

    private void onJoin() {
        String code = codeField.method_1882();
        // Blank or whitespace-only input is rejected before anything is recorded.
        if (code == null || code.trim().isEmpty()) {
            SeamlessNotifications.error(class_2561.method_43470("Please enter a code!"));
            return;
        }
        // The code is stored in history before the outcome is known, so codes that fail to join
        // are kept too.
        codeHistoryManager.addCode(code);
        updateHistoryList();
        statusMessage       = "Connecting...";
        statusColor         = SeamlessGuiTheme.TEXT_SECONDARY;
        joinButton.field_22763 = false;
        // The UUID may be null. Both callbacks then skip logging, but it is still passed to
        // joinByCode.
        UUID joinerUuid     = ClientManager.getUserAuth().getUserUuid();
        ClientLogService clientLog = ClientManager.getClientLogService();

        joinController.joinByCode(code, joinerUuid, sessionInfo -> {
            if (clientLog != null && joinerUuid != null)
                clientLog.logEvent(joinerUuid, ClientLogService.EVENT_JOIN_SUCCESS);
            // On success the button stays cleared and the status stays "Connecting...", because
            // the connection attempt takes over from here.
            FabricServerConnector.connectToServer(sessionInfo.getIp(), sessionInfo.getPort());
        }, error -> {
            if (clientLog != null && joinerUuid != null)
                clientLog.logEvent(joinerUuid, ClientLogService.EVENT_JOIN_FAILED);
            // On failure the button is restored and the status cleared. An empty or null error
            // message resets the screen without any notification.
            joinButton.field_22763 = true;
            statusMessage     = "";
            if (error != null && !error.isEmpty())
                SeamlessNotifications.error(class_2561.method_43470(error));
        });
    }

    private void connectDirectly(SessionInfo sessionInfo) {
        FabricServerConnector.connectToServer(sessionInfo.getIp(), sessionInfo.getPort());
        statusMessage = "Connecting...";
        statusColor   = SeamlessGuiTheme.TEXT_SECONDARY;
    }

    private void updateHistoryList() {
        // The null check covers calls made before method_25426 has created the list.
        if (historyList != null)
            historyList.setEntries(codeHistoryManager.getHistory());
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        super.method_25394(guiGraphics, mouseX, mouseY, delta);

        // Section headers
        if (codePanel != null)
            guiGraphics.method_27535(field_22793, class_2561.method_43471("seamless.invite.code"),
                    codePanel.getContentX(), codePanel.getContentY(), SeamlessGuiTheme.TEXT_PRIMARY);
        if (historyPanel != null)
            guiGraphics.method_27535(field_22793, class_2561.method_43471("seamless.join.history"),
                    historyPanel.getContentX(), historyPanel.getContentY(), SeamlessGuiTheme.TEXT_PRIMARY);

        // Drawn 56 px below the code field, under the join button, centred on the screen.
        if (!statusMessage.isEmpty() && codeField != null) {
            guiGraphics.method_27534(field_22793, class_2561.method_43470(statusMessage),
                    field_22789 / 2, codeField.method_46427() + 56, statusColor);
        }

        // Notifications are drawn last so they appear over the panels and the status text.
        SeamlessNotifications.renderCentered(guiGraphics, field_22789, field_22790);
    }

    @Override
    public void method_25419() {
        // Clears any pending P2P join state before leaving, so a later join starts fresh.
        joinController.resetP2PJoinState();
        super.method_25419();
    }
}
