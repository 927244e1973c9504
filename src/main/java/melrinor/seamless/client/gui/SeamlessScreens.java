/*
 * Static factories that build each Seamless screen, taking its managers or controllers from
 * ClientManager and linking it to the given parent screen.
 */
package melrinor.seamless.client.gui;

import melrinor.seamless.auth.UserAuth;
import melrinor.seamless.client.ClientManager;

import net.minecraft.class_437;

public class SeamlessScreens {
	public static SeamlessMainMenuScreen createMainMenuScreen(class_437 parent) {
		return new SeamlessMainMenuScreen(parent);
	}

	public static FriendsScreen createFriendsScreen(class_437 parent) {
		return new FriendsScreen(parent, ClientManager.getFriendManager());
	}

	public static HostScreen createHostScreen(class_437 parent) {
		return new HostScreen(parent, ClientManager.getHostController());
	}

	public static JoinScreen createJoinScreen(class_437 parent) {
		return new JoinScreen(parent, ClientManager.getJoinController());
	}

	public static SettingsScreen createSettingsScreen(class_437 parent) {
		return new SettingsScreen(parent);
	}

	public static SupportScreen createSupportScreen(class_437 parent) {
		return new SupportScreen(parent);
	}

	public static MessagesScreen createMessagesScreen(class_437 parent) {
		UserAuth auth = ClientManager.getUserAuth();
		// When there is no auth object the user UUID is null, and the messages screen then shows
		// no "You:" prefix.
		return new MessagesScreen(parent, ClientManager.getFriendManager(), ClientManager.getMessageManager(), auth != null ? auth.getUserUuid() : null);
	}
}
