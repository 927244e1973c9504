/*
 * Shows the player's friends in a scrolling list inside a centered panel, with buttons to refresh,
 * add, remove and join, plus a modal dialog for adding a friend by name. FriendManager is the
 * source of truth: the list is re-filled from getAllFriends on every frame, so changes show up
 * without a refresh. Clicking a row stores it as selectedFriend, which the remove and join buttons
 * act on. Adding resolves the typed name to a UUID through MojangApiUtil, then updates the manager
 * and the dialog on the client thread. The dialog's widgets are ordinary children kept hidden
 * until toggled, and input goes to its text field first while it is shown.
 */
package melrinor.seamless.client.gui;

import melrinor.seamless.client.gui.notify.SeamlessNotifications;
import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;
import melrinor.seamless.client.gui.widgets.ModernButton;
import melrinor.seamless.client.gui.widgets.ModernListWidget;
import melrinor.seamless.client.gui.widgets.ModernPanel;
import melrinor.seamless.client.gui.widgets.ModernTextField;
import melrinor.seamless.friends.Friend;
import melrinor.seamless.friends.FriendManager;
import melrinor.seamless.util.MojangApiUtil;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class FriendsScreen extends BaseScreen {

    /**
     * Fixed panel width; the height adapts to the screen in method_25426.
     */
    private static final int PANEL_W = 520;
    private static final int PANEL_H_MIN = 300;
    private static final int BTN_W = 96;
    private static final int BTN_H = 22;
    private static final int GAP = 8;

    private final FriendManager friendManager;
    private ModernListWidget<Friend> friendsList;
    private ModernTextField addFriendField;
    private ModernButton addFriendButton;
    private ModernButton removeFriendButton;
    private ModernButton joinFriendButton;
    private ModernPanel addFriendPanel;
    private boolean showAddFriendDialog = false;
    /**
     * Only a row click sets this. The per-frame list refresh never clears it, so it can still name
     * a friend no longer in the list.
     */
    private Friend selectedFriend;

    public FriendsScreen(class_437 parent, FriendManager friendManager) {
        super(parent, class_2561.method_43471("seamless.button.friends"));
        this.friendManager = friendManager;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int cx = this.field_22789 / 2;
        int panelWidth = PANEL_W;
        // The panel is the screen height minus 80, capped at 400: a height of 480 gives 400, and
        // 300 gives 220.
        int panelHeight = Math.min(400, this.field_22790 - 80);
        int px = cx - panelWidth / 2;
        int py = 36;

        ModernPanel mainPanel = ModernPanel.builder()
                .bounds(px, py, panelWidth, panelHeight)
                .padding(PADDING)
                .build();
        this.method_37063(mainPanel);

        int listX = px + PADDING;
        int listY = py + PADDING + 6;
        int listW = panelWidth - PADDING * 2;
        // The list fills the panel apart from a 6-pixel top offset, the paddings, and the button
        // row with its gap. That is panelHeight - 60, so 340 for a 400-pixel panel.
        int listH = panelHeight - PADDING - BTN_H - GAP - PADDING - 6;
        friendsList = new ModernListWidget<>(listX, listY, listW, listH,
                (guiGraphics, friend, x, y, w, h, mouseX, mouseY, hovered, partialTick) -> {
                    class_327 font = class_310.method_1551().field_1772;
                    // A 6-pixel status dot drawn over a square one pixel larger on each side in
                    // the badge colour, giving it a border.
                    int dotX = x + 8;
                    int dotY = y + 7;
                    int dotSize = 6;
                    int dotColor = friend.isOnline() ? SeamlessGuiTheme.ACCENT_ONLINE : SeamlessGuiTheme.ACCENT_OFFLINE;
                    int bgColor = friend.isOnline() ? SeamlessGuiTheme.BADGE_ONLINE_BG : SeamlessGuiTheme.BADGE_OFFLINE_BG;
                    guiGraphics.method_25294(dotX - 1, dotY - 1, dotX + dotSize + 1, dotY + dotSize + 1, bgColor);
                    guiGraphics.method_25294(dotX, dotY, dotX + dotSize, dotY + dotSize, dotColor);

                    // A friend without a stored name is shown with a fixed fallback string.
                    String name = friend.getName() != null ? friend.getName() : "Unbekannt";
                    int nameColor = friend.isOnline() ? SeamlessGuiTheme.TEXT_PRIMARY : SeamlessGuiTheme.TEXT_SECONDARY;
                    guiGraphics.method_25303(font, name, x + 22, y + 5, nameColor);

                    String statusText = friend.isOnline() ? "Online" : "Offline";
                    int statusColor = friend.isOnline() ? SeamlessGuiTheme.ACCENT_ONLINE : SeamlessGuiTheme.TEXT_TERTIARY;
                    // The status label starts 52 pixels before the row's right edge, placing it on
                    // the right side.
                    guiGraphics.method_25303(font, statusText, x + w - 52, y + 5, statusColor);
                });
        friendsList.setOnEntryClick(friend -> selectedFriend = friend);
        this.method_37063(friendsList);
        updateFriendsList();

        // Buttons form one row at the panel bottom. Four 96-pixel buttons with three 8-pixel gaps
        // need 408 pixels, so in the 496-pixel list width they start (496 - 408) / 2 = 44 pixels
        // in. Math.max keeps the start at the list edge should the row ever be wider.
        int by = py + panelHeight - PADDING - BTN_H;
        int totalBtnW = BTN_W * 4 + GAP * 3;
        int bx = listX + Math.max(0, (listW - totalBtnW) / 2);
        this.method_37063(ModernButton.builder(class_2561.method_43471("seamless.friend_list.refresh"), () -> {
            // Asks the manager to refresh, then re-reads its list at once instead of waiting for
            // the next frame.
            friendManager.refreshFriends();
            updateFriendsList();
        }).bounds(bx, by, BTN_W, BTN_H).variant(ModernButton.ButtonVariant.SECONDARY).build());

        this.method_37063(ModernButton.builder(class_2561.method_43471("seamless.friend_list.add"), () -> {
            // The add button toggles the dialog, so a second press hides it again.
            showAddFriendDialog = !showAddFriendDialog;
            setAddFriendDialogVisible(showAddFriendDialog);
        }).bounds(bx + BTN_W + GAP, by, BTN_W, BTN_H).variant(ModernButton.ButtonVariant.PRIMARY).build());

        removeFriendButton = ModernButton.builder(class_2561.method_43471("seamless.friend_list.remove"), () -> {
            // Removes by UUID and clears the selection, so a second press does nothing until
            // another row is clicked.
            if (selectedFriend != null) {
                friendManager.removeFriend(selectedFriend.getUuid());
                selectedFriend = null;
                updateFriendsList();
            }
        }).bounds(bx + (BTN_W + GAP) * 2, by, BTN_W, BTN_H)
          .variant(ModernButton.ButtonVariant.DANGER).build();
        this.method_37063(removeFriendButton);

        joinFriendButton = ModernButton.builder(class_2561.method_43471("seamless.friend_list.join"), () -> {
            // Only an online selected friend passes. The name appears only in the debug
            // notification; the player is sent to the join screen from SeamlessScreens, with this
            // screen passed in.
            if (selectedFriend != null && selectedFriend.isOnline() && this.field_22787 != null) {
                String name = selectedFriend.getName() != null ? selectedFriend.getName() : "?";
                SeamlessNotifications.debug(class_2561.method_43469("seamless.friend_list.join_hint", name));
                this.field_22787.method_1507(SeamlessScreens.createJoinScreen(this));
            }
        }).bounds(bx + (BTN_W + GAP) * 3, by, BTN_W, BTN_H)
          .variant(ModernButton.ButtonVariant.PRIMARY).build();
        this.method_37063(joinFriendButton);

        int dw = 300;
        int dh = 116;
        int dx = (this.field_22789 - dw) / 2;
        int dy = (this.field_22790 - dh) / 2;
        addFriendPanel = ModernPanel.builder()
                .bounds(dx, dy, dw, dh)
                .padding(PADDING)
                .build();
        this.method_37063(addFriendPanel);
        // The dialog widgets are registered like any other child so they draw and take input, but
        // they start hidden until setAddFriendDialogVisible shows them.
        addFriendPanel.field_22764 = false;

        addFriendField = new ModernTextField(this.field_22793, dx + PADDING, dy + 34, dw - PADDING * 2, BTN_H,
                class_2561.method_43471("seamless.friend_list.enter_name"));
        // Limits typed names to 16 characters.
        addFriendField.method_1880(16);
        this.method_37063(addFriendField);
        addFriendField.field_22764 = false;

        addFriendButton = ModernButton.builder(class_2561.method_43471("seamless.friend_list.add"), () -> addFriendFromDialog())
                .bounds(dx + PADDING, dy + 66, dw - PADDING * 2, BTN_H)
                .variant(ModernButton.ButtonVariant.PRIMARY).build();
        this.method_37063(addFriendButton);
        addFriendButton.field_22764 = false;
        // A rebuild while the dialog is open (a resize) shows the new dialog widgets again.
        if (showAddFriendDialog) setAddFriendDialogVisible(true);

        addBackButton();
    }

    /**
     * Keeps the flag and all three dialog widgets in step. Showing empties the field and makes it
     * both the focused and initial-focus element, so typing goes to it at once. Hiding drops focus
     * from it. The null checks allow calls before method_25426 has created the widgets.
     */
    private void setAddFriendDialogVisible(boolean visible) {
        showAddFriendDialog = visible;
        if (addFriendPanel != null) addFriendPanel.field_22764 = visible;
        if (addFriendField != null) {
            addFriendField.field_22764 = visible;
            addFriendField.method_25365(visible);
            if (visible) {
                addFriendField.method_1852("");
                method_48265(addFriendField);
                method_25395(addFriendField);
            } else {
                method_25395(null);
                method_48265(null);
            }
        }
        if (addFriendButton != null) {
            addFriendButton.field_22764 = visible;
        }
    }

    @Override
    protected void method_25415(String text, boolean override) {
        // While the dialog field is visible, inserted text goes only to it and never reaches the
        // screen's default handling.
        if (showAddFriendDialog && addFriendField != null && addFriendField.field_22764) {
            addFriendField.method_1867(text);
            return;
        }
        super.method_25415(text, override);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        // The field gets first chance at the event; anything it does not consume still reaches the
        // screen's normal handling.
        if (showAddFriendDialog && addFriendField != null && addFriendField.field_22764) {
            if (addFriendField.method_25400(event)) return true;
        }
        return super.method_25400(event);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (showAddFriendDialog && addFriendField != null && addFriendField.field_22764) {
            if (addFriendField.method_25404(event)) return true;
        }
        return super.method_25404(event);
    }

    private void addFriendFromDialog() {
        // Guards against a press before method_25426 has built the dialog.
        if (addFriendField == null || addFriendButton == null) {
            return;
        }

        String name = addFriendField.method_1882();
        if (name == null || name.trim().isEmpty()) {
            SeamlessNotifications.error(class_2561.method_43471("seamless.friend_list.add_invalid"));
            return;
        }

        String friendName = name.trim();
        // Disabled while the lookup runs, so repeated presses cannot start overlapping lookups.
        addFriendButton.field_22763 = false;
        SeamlessNotifications.debug(class_2561.method_43469("seamless.friend_list.add_resolving", friendName));

        // The lookup completes off-thread; UI changes are handed back to the client thread.
        MojangApiUtil.getUuidFromUsername(friendName).thenAccept(uuid -> {
            class_310.method_1551().execute(() -> {
                try {
                    // A null UUID is reported as a failed lookup, and the dialog stays open with
                    // the typed name.
                    if (uuid == null) {
                        SeamlessNotifications.error(class_2561.method_43469("seamless.friend_list.add_resolve_failed", friendName));
                        return;
                    }

                    boolean added = friendManager.addFriend(uuid, friendName);
                    // A false result from addFriend is reported as a duplicate, and the dialog
                    // also stays open.
                    if (!added) {
                        SeamlessNotifications.debug(class_2561.method_43469("seamless.friend_list.add_duplicate", friendName));
                        return;
                    }

                    SeamlessNotifications.success(class_2561.method_43469("seamless.friend_list.add_success", friendName));
                    updateFriendsList();
                    setAddFriendDialogVisible(false);
                    addFriendField.method_1852("");
                } finally {
                    // Re-enabling in finally covers every outcome of the callback, early returns
                    // included.
                    addFriendButton.field_22763 = true;
                }
            });
        });
    }

    private void updateFriendsList() {
        if (friendsList != null) {
            friendsList.setEntries(friendManager.getAllFriends());
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        super.method_25394(guiGraphics, mouseX, mouseY, delta);
        // Refilling here on every frame keeps the list in step with FriendManager, whoever changed
        // it.
        updateFriendsList();

        // Super has already drawn the dialog widgets as regular children; this fills the whole
        // screen with black at alpha 120 on top of them and everything else.
        if (showAddFriendDialog && addFriendPanel != null) {
            guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790,
                    SeamlessGuiTheme.withAlpha(0xFF000000, 120));
            // The dialog is drawn again over the dimming, so only what lies behind it darkens.
            addFriendPanel.method_25394(guiGraphics, mouseX, mouseY, delta);
            addFriendField.method_25394(guiGraphics, mouseX, mouseY, delta);
            addFriendButton.method_25394(guiGraphics, mouseX, mouseY, delta);
            // Dialog heading, centered on the panel and 10 pixels below its top edge.
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("seamless.friend_list.add_friend"),
                    addFriendPanel.method_46426() + addFriendPanel.method_25368() / 2,
                    addFriendPanel.method_46427() + 10, SeamlessGuiTheme.TEXT_PRIMARY);
        }
        // Drawn last so notifications sit above the dimming and the dialog.
        SeamlessNotifications.renderCentered(guiGraphics, this.field_22789, this.field_22790);
    }
}
