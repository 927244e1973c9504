/*
 * Shows a title with an accent line, one centered line of text and a back button; the back button
 * and closing the screen both return to the parent screen. SeamlessOverlay uses it for its warning
 * and error messages.
 */
package melrinor.seamless.client.gui;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;
import melrinor.seamless.client.gui.widgets.ModernButton;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class SimpleScreen extends class_437 {
	protected final class_437 parent;
	protected final String contentText;

	public SimpleScreen(class_437 parent, class_2561 title, String contentText) {
		super(title);
		this.parent = parent;
		this.contentText = contentText;
	}

	@Override
	protected void method_25426() {
		super.method_25426();

		this.method_37063(ModernButton.builder(
			class_2561.method_43471("gui.back"),
			() -> this.field_22787.method_1507(parent)
		)
		.bounds(this.field_22789 / 2 - 90, this.field_22790 - 32, 180, 22)
		.variant(ModernButton.ButtonVariant.SECONDARY)
		.build());
	}

	@Override
	public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		// The title, line and text are drawn before the widgets, so the back button draws over
		// them.
		guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, SeamlessGuiTheme.TEXT_PRIMARY);
		guiGraphics.method_25294(this.field_22789 / 2 - 60, 32, this.field_22789 / 2 + 60, 33, SeamlessGuiTheme.ACCENT_INFO);
		// The text is centered horizontally and 10 pixels above the vertical middle.
		guiGraphics.method_27534(this.field_22793, class_2561.method_43470(contentText), this.field_22789 / 2, this.field_22790 / 2 - 10, SeamlessGuiTheme.TEXT_SECONDARY);
		super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
	}

	@Override
	public void method_25419() {
		this.field_22787.method_1507(parent);
	}
}
