/*
 * Builds a two-column messaging screen: a friends list on the left, and on the right the selected
 * friend's messages above a text field and a Send button. Clicking a friend stores it in
 * selectedFriend and calls loadConversation. That method asks the message manager for the
 * conversation and, on the client thread, replaces currentMessages, shows a copy and marks the
 * conversation read. sendMessage clears the input, sends the text, and either reloads the
 * conversation or puts the text back and shows an error. The widgets only exist after setup, so
 * the helpers check for null before touching them.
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
import melrinor.seamless.messages.MessageManager;
import melrinor.seamless.messages.PrivateMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Messages screen showing conversations with friends.
 *
 * Layout:
 * - Left panel: friends list
 * - Right panel: selected friend's conversation
 * - Below the conversation: message input and send button
 */
public class MessagesScreen extends BaseScreen {
	/**
	 * Upper bound on the panel width; narrower screens get their width minus 40 instead.
	 */
	private static final int PANEL_W = 560;
	private static final int GAP = 8;
	private static final int BTN_H = 22;

	private final FriendManager friendManager;
	private final MessageManager messageManager;
	private final UUID myUuid;

	private ModernListWidget<Friend> friendsList;
	private ModernListWidget<PrivateMessage> messagesList;
	private ModernTextField messageInput;
	private ModernButton sendButton;
	/**
	 * Null until a friend is clicked; loading and sending do nothing while it is null.
	 */
	private Friend selectedFriend;
	/**
	 * Holds the last conversation loaded; each load replaces it completely rather than appending.
	 */
	private final List<PrivateMessage> currentMessages = new ArrayList<>();

	public MessagesScreen(class_437 parent, FriendManager friendManager, MessageManager messageManager, UUID myUuid) {
		super(parent, class_2561.method_43471("seamless.messages.title"));
		this.friendManager = friendManager;
		this.messageManager = messageManager;
		this.myUuid = myUuid;
	}

	@Override
	protected void method_25426() {
		super.method_25426();

		int cx = this.field_22789 / 2;
		// Example: a 480x270 screen gives width min(560, 440) = 440 and height min(380, 200) =
		// 200, and px = 240 - 220 = 20.
		int panelWidth = Math.min(PANEL_W, this.field_22789 - 40);
		int panelHeight = Math.min(380, this.field_22790 - 70);
		int px = cx - panelWidth / 2;
		int py = 36;

		// Main panel
		this.method_37063(
			ModernPanel.builder()
				.bounds(px, py, panelWidth, panelHeight)
				.padding(PADDING)
				.build()
		);

		// Each column gets half of what is left after padding on both sides and the gap between
		// them, e.g. (440 - 2*PADDING - 8) / 2.
		int leftWidth = (panelWidth - PADDING * 2 - GAP) / 2;
		int listY = py + PADDING;
		// Reserves a button-height row plus a gap at the bottom of the panel.
		int listH = panelHeight - PADDING * 2 - BTN_H - GAP;

		// Friends list (left side)
		friendsList = new ModernListWidget<>(
			px + PADDING, listY, leftWidth, listH,
			(graphics, friend, x, y, w, h, mx, my, hovered, pt) -> {
				// Falls back to the UUID text when the friend has no name.
				String name = friend.getName() != null ? friend.getName() : friend.getUuid().toString();

				graphics.method_25303(class_310.method_1551().field_1772, name, x + 8, y + 5, SeamlessGuiTheme.TEXT_PRIMARY);
			}
		);
		// Selecting a friend and loading its conversation happen together, so the right column
		// always follows the last click.
		friendsList.setOnEntryClick(friend -> {
			this.selectedFriend = friend;
			loadConversation();
		});
		this.method_37063(friendsList);
		// Filled once here, after the widget exists; the null check in updateFriendsList makes
		// earlier calls harmless.
		updateFriendsList();

		// Messages list (right side)
		int messagesX = px + PADDING + leftWidth + GAP;
		// Shorter than the friends list by one button row and a gap, so the input and Send button
		// fit underneath.
		messagesList = new ModernListWidget<>(
			messagesX, listY, leftWidth, listH - BTN_H - GAP,
			(graphics, msg, x, y, w, h, mx, my, hovered, pt) -> {
				// With no known user UUID nothing counts as sent by me, so no prefix is shown.
				boolean fromMe = myUuid != null && msg.getSenderUuid().equals(myUuid);
				String prefix = fromMe ? "You: " : "";
				String content = prefix + msg.getMessage();

				// Truncate if too long
				if (content.length() > 40) {
					content = content.substring(0, 37) + "...";
				}

				graphics.method_25303(class_310.method_1551().field_1772, content, x + 8, y + 4, SeamlessGuiTheme.TEXT_SECONDARY);
			}
		);
		this.method_37063(messagesList);

		// Message input
		messageInput = new ModernTextField(
			class_310.method_1551().field_1772,
			messagesX, py + panelHeight - PADDING - BTN_H - 2,
			leftWidth - 60, BTN_H,
			class_2561.method_43470("Message...")
		);
		// The field is 60 narrower than the column and the 56-wide button sits at its right end,
		// leaving a 4-pixel gap.
		this.method_37063(messageInput);

		// Send button
		sendButton = ModernButton.builder(
			class_2561.method_43471("seamless.messages.send"),
			this::sendMessage
		)
		.bounds(messagesX + leftWidth - 56, py + panelHeight - PADDING - BTN_H - 2, 56, BTN_H)
		.variant(ModernButton.ButtonVariant.PRIMARY)
		.build();
		this.method_37063(sendButton);

		addBackButton();
	}

	/**
	 * Gives the widget its own copy of the friend manager's list; does nothing before the widget
	 * has been created.
	 */
	private void updateFriendsList() {
		if (friendsList != null) {
			friendsList.setEntries(new ArrayList<>(friendManager.getAllFriends()));
		}
	}

	private void loadConversation() {
		// Nothing to load without a selected friend or a manager.
		if (selectedFriend == null || messageManager == null) return;

		// The callback runs on the client thread, answers only for the friend still selected,
		// replaces this list's contents and hands the widget a copy.
		Friend friend = selectedFriend;
		messageManager.loadConversation(
			friend.getUuid(),
			messages -> class_310.method_1551().execute(() -> {
				if (friend != selectedFriend) return;
				currentMessages.clear();
				currentMessages.addAll(messages);
				if (messagesList != null) {
					messagesList.setEntries(new ArrayList<>(currentMessages));
				}
				// Marking as read happens only after the messages have been shown, and only for
				// the friend still selected.
				messageManager.markConversationRead(friend.getUuid());
			}),
			error -> class_310.method_1551().execute(() ->
				SeamlessNotifications.error(class_2561.method_43470("Failed to load messages: " + error)))
		);
	}

	private void sendMessage() {
		if (selectedFriend == null || messageManager == null) return;

		// A missing field counts as empty input.
		String message = messageInput != null ? messageInput.method_1882() : "";
		// Blank or whitespace-only text is not sent and the field is left as it is.
		if (message == null || message.isBlank()) return;

		// The field is cleared before the outcome is known; the error path restores it.
		messageInput.method_1852("");

		// On success loadConversation runs again and reads selectedFriend at that moment, so if
		// the user has switched friends meanwhile it loads the newly selected one.
		messageManager.sendMessage(
			selectedFriend.getUuid(),
			message,
			this::loadConversation,
			// The typed text goes back into the empty field, and the error is shown.
			error -> class_310.method_1551().execute(() -> {
				// Only refills an empty field, so anything typed since sending is not overwritten.
				if (messageInput.method_1882().isEmpty()) messageInput.method_1852(message);
				SeamlessNotifications.error(class_2561.method_43470("Failed to send message: " + error));
			})
		);
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		super.method_25394(graphics, mouseX, mouseY, partialTick);
		// Drawn after the widgets so notifications appear on top of them.
		SeamlessNotifications.renderCentered(graphics, this.field_22789, this.field_22790);
	}
}
