/*
 * Lets the user edit a connection timeout, a dark-mode flag and a notifications flag, stored as
 * JSON in config/seamless/settings.json under the client's game directory. The constructor reads
 * that file if it exists, and setup builds the widgets from the loaded values. The toggle buttons
 * only flip a field and relabel themselves. onSave takes the timeout from the text field, requires
 * a positive whole number, writes all three values, and shows a success or error notification.
 * Rendering adds a label near the timeout field and draws notifications on top.
 */
package melrinor.seamless.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import melrinor.seamless.Seamless;
import melrinor.seamless.client.gui.notify.SeamlessNotifications;
import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;
import melrinor.seamless.client.gui.widgets.ModernButton;
import melrinor.seamless.client.gui.widgets.ModernPanel;
import melrinor.seamless.client.gui.widgets.ModernTextField;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * User settings screen.
 *
 * Allows users to configure:
 * - Connection timeout
 * - Theme preferences
 * - Notification settings
 *
 */
public class SettingsScreen extends BaseScreen {
	private static final int PANEL_W = 420;
	/**
	 * Vertical step between rows; extra spacing is added on top of it in setup.
	 */
	private static final int ROW_H = 30;

	private ModernTextField timeoutField;
	private ModernButton themeButton;
	private ModernButton notificationsButton;
	private ModernButton saveButton;
	private ModernPanel panel;
	/**
	 * Save keeps the three values here; the screen starts from them when the file exists.
	 */
	private final Path settingsFile = class_310.method_1551().field_1697.toPath().resolve("config/seamless/settings.json");
	/**
	 * Empty unless loaded; an empty field is rejected by Save's parse.
	 */
	private String timeoutText = "";
	/**
	 * Both start true unless saved otherwise. Only the button labels and Save read them.
	 */
	private boolean darkMode = true;
	private boolean notificationsEnabled = true;

	public SettingsScreen(class_437 parent) {
		super(parent, class_2561.method_43471("seamless.button.settings"));
		// When the file is missing, or reading it throws IOException, the defaults above stay in
		// place apart from any value already assigned.
		if (Files.exists(settingsFile)) {
			try {
				JsonObject saved = JsonParser.parseString(Files.readString(settingsFile)).getAsJsonObject();
				timeoutText = saved.get("timeout").getAsString();
				darkMode = saved.get("dark_mode").getAsBoolean();
				notificationsEnabled = saved.get("notifications").getAsBoolean();
			} catch (IOException e) {
				Seamless.LOG.error("Failed to load settings", e);
			}
		}
	}

	@Override
	protected void method_25426() {
		super.method_25426();

		// Centers the panel horizontally, e.g. (480 - 420) / 2 = 30.
		int px = (this.field_22789 - PANEL_W) / 2;
		int py = 50;
		int contentW = PANEL_W - PADDING * 2;

		// Main panel
		panel = ModernPanel.builder()
			.bounds(px, py, PANEL_W, 230)
			.padding(PADDING)
			.build();
		this.method_37063(panel);

		// Cursor for the rows: it moves 36 after the timeout field, 30 after the theme toggle and
		// 38 after the notifications toggle.
		int y = py + PADDING + 8;

		// Connection timeout
		timeoutField = new ModernTextField(
			this.field_22793,
			px + PADDING, y, contentW, 22,
			class_2561.method_43471("seamless.settings.timeout")
		);
		// At most 10 characters can be typed.
		timeoutField.method_1880(10);
		timeoutField.setFilterPattern("[0-9]*"); // Numbers only
		// Starts from the saved text, or empty when nothing was loaded.
		timeoutField.method_1852(timeoutText);
		this.method_37063(timeoutField);
		y += ROW_H + 6;

		// Theme toggle
		themeButton = ModernButton.builder(
			class_2561.method_43470(darkMode ? "Theme: Dark" : "Theme: Light"),
			() -> {
				// The change lives only in this field until Save writes it.
				darkMode = !darkMode;
				themeButton.method_25355(class_2561.method_43470(darkMode ? "Theme: Dark" : "Theme: Light"));
			}
		)
		.bounds(px + PADDING, y, 160, 22)
		.variant(ModernButton.ButtonVariant.SECONDARY)
		.build();
		this.method_37063(themeButton);
		y += ROW_H;

		// Notifications toggle
		notificationsButton = ModernButton.builder(
			class_2561.method_43470(notificationsEnabled ? "Notifications: On" : "Notifications: Off"),
			() -> {
				notificationsEnabled = !notificationsEnabled;
				notificationsButton.method_25355(class_2561.method_43470(notificationsEnabled ? "Notifications: On" : "Notifications: Off"));
			}
		)
		.bounds(px + PADDING, y, 220, 22)
		.variant(ModernButton.ButtonVariant.SECONDARY)
		.build();
		this.method_37063(notificationsButton);
		y += ROW_H + 8;

		// Save button
		saveButton = ModernButton.builder(
			class_2561.method_43471("seamless.settings.save"),
			this::onSave
		)
		.bounds(px + PADDING, y, 140, 22)
		.variant(ModernButton.ButtonVariant.PRIMARY)
		.build();
		this.method_37063(saveButton);

		addBackButton();
	}

	private void onSave() {
		// Validate timeout
		try {
			// Empty text and values past int range both throw here, e.g. "9999999999", and land in
			// the timeout error below.
			int timeout = Integer.parseInt(timeoutField.method_1882());
			// Zero, which the digits-only filter allows, goes down the same error path as
			// unparsable text.
			if (timeout <= 0) {
				throw new NumberFormatException();
			}

			JsonObject values = new JsonObject();
			// Written as a JSON number; the constructor reads it back with getAsString, which
			// returns its digits.
			values.addProperty("timeout", timeout);
			values.addProperty("dark_mode", darkMode);
			values.addProperty("notifications", notificationsEnabled);
			// Creates the config folders first so the write works on a first save.
			Files.createDirectories(settingsFile.getParent());
			Files.writeString(settingsFile, values.toString());

			// Show success notification
			SeamlessNotifications.success(
				class_2561.method_43471("seamless.settings.saved")
			);
		} catch (NumberFormatException e) {
			SeamlessNotifications.error(
				class_2561.method_43471("seamless.settings.error_timeout")
			);
		} catch (IOException e) {
			// A write failure is only logged; no notification is shown.
			Seamless.LOG.error("Failed to save settings", e);
		}
	}

	@Override
	public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
		super.method_25394(guiGraphics, mouseX, mouseY, delta);

		// The panel only exists after setup, so the label is skipped before that; it is placed
		// just above the panel's content origin.
		if (panel != null) {

			guiGraphics.method_27535(
				this.field_22793,
				class_2561.method_43471("seamless.settings.timeout"),
				panel.getContentX(), panel.getContentY() - 2,
				SeamlessGuiTheme.TEXT_TERTIARY
			);
		}

		// Drawn last so notifications cover everything else.
		SeamlessNotifications.renderCentered(guiGraphics, this.field_22789, this.field_22790);
	}
}
