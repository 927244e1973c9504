/*
 * Shows a session code inside a framed, gradient-filled box with a label, a hint line and a
 * short-lived "Copied to clipboard" notice. It also owns a separate copy button whose press copies
 * the code to the clipboard. setCode keeps field_22764 of both the widget and the button in step
 * with whether a code exists, and rendering draws nothing while the code is empty. The button is
 * built once by initCopyButton and returned rather than drawn here. Each render re-centres it
 * below the code text, so it follows the widget if the widget moves.
 */
package melrinor.seamless.client.gui.widgets;

import melrinor.seamless.Seamless;
import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

public class CodeDisplay extends class_339 {
    /**
     * Never null: the constructor and setCode both turn a missing value into an empty string.
     */
    private String code;
    private ModernButton copyButton;
    /**
     * Time of the last copy in epoch milliseconds; 0 means nothing has been copied yet, which
     * keeps the feedback line hidden.
     */
    private long copiedAtMs = 0L;
    /**
     * How long the feedback line stays up: after a copy at 10,000 ms, it shows while the clock
     * reads below 12,000 ms.
     */
    private static final long COPY_FEEDBACK_MS = 2_000L;

    public CodeDisplay(int x, int y, int width, int height) {
        super(x, y, width, height, class_2561.method_43473());
        this.code = "";
        // Starts with no code, so both flags stay false until setCode supplies a non-empty value.
        this.field_22764 = false;
        this.field_22763 = false;
    }

    public void setCode(String code) {
        this.code = code != null ? code : "";
        boolean hasCode = !this.code.isEmpty();
        this.field_22764 = hasCode;
        // The button exists only after initCopyButton, so before that only this widget's flag
        // changes; initCopyButton then syncs the button itself.
        if (copyButton != null) {
            copyButton.field_22764 = hasCode;
        }
    }

    public String getCode() {
        return code;
    }

    /**
     * Builds the button that setCode and render later adjust, and returns it for the caller to
     * place, since render never draws it. For x = 100 and width 200, the 80-wide button lands at x
     * = 100 + (200 - 80) / 2 = 160, 38 pixels below the top, between the code text and the hint.
     */
    public ModernButton initCopyButton() {
        int buttonWidth = 80;
        int buttonHeight = 18;
        int buttonX = this.method_46426() + (this.field_22758 - buttonWidth) / 2;
        int buttonY = this.method_46427() + 38;

        copyButton = ModernButton.builder(
                        class_2561.method_43470("Copy Code"),
                        this::copyToClipboard
                )
                .bounds(buttonX, buttonY, buttonWidth, buttonHeight)
                .size(ModernButton.ButtonSize.SMALL)
                .variant(ModernButton.ButtonVariant.PRIMARY)
                .build();

        // Covers a code that was set before the button was built.
        copyButton.field_22764 = !code.isEmpty();

        return copyButton;
    }

    /**
     * Repeats the centring from initCopyButton; render calls it every frame so the button keeps up
     * when the widget moves.
     */
    public void updateButtonPosition() {
        if (copyButton != null) {
            int buttonWidth = 80;
            int buttonX = this.method_46426() + (this.field_22758 - buttonWidth) / 2;
            int buttonY = this.method_46427() + 38;
            copyButton.method_46421(buttonX);
            copyButton.method_46419(buttonY);
        }
    }

    /**
     * Does nothing on an empty code; otherwise it records the time so render can show the feedback
     * line.
     */
    private void copyToClipboard() {
        if (code != null && !code.isEmpty()) {
            class_310.method_1551().field_1774.method_1455(code);
            copiedAtMs = System.currentTimeMillis();
            Seamless.LOG.debug("Code copied to clipboard");
        }
    }

    @Override
    protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // An empty code draws nothing at all, not even the frame, and the button position is not
        // refreshed in that case.
        if (code == null || code.isEmpty()) {
            return;
        }

        updateButtonPosition();

        int gradientTop = SeamlessGuiTheme.lighten(SeamlessGuiTheme.CODE_BG, 0.06f);
        int gradientBottom = SeamlessGuiTheme.darken(SeamlessGuiTheme.CODE_BG, 0.10f);
        guiGraphics.method_25296(
                this.method_46426(), this.method_46427(),
                this.method_46426() + this.field_22758, this.method_46427() + this.field_22759,
                gradientTop, gradientBottom
        );

        // Accent border
        int borderColor = SeamlessGuiTheme.CODE_BORDER;
        // Four one-pixel strips along the top, bottom, left and right edges, all inside the
        // widget's bounds.
        guiGraphics.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + 1, borderColor);
        guiGraphics.method_25294(this.method_46426(), this.method_46427() + this.field_22759 - 1, this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, borderColor);
        guiGraphics.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + 1, this.method_46427() + this.field_22759, borderColor);
        guiGraphics.method_25294(this.method_46426() + this.field_22758 - 1, this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, borderColor);

        // A lighter, partly transparent line just under the top border, kept one pixel inside each
        // side.
        int shineColor = SeamlessGuiTheme.withAlpha(
                SeamlessGuiTheme.lighten(SeamlessGuiTheme.CODE_BG, 0.18f),
                140
        );
        guiGraphics.method_25294(
                this.method_46426() + 1, this.method_46427() + 1,
                this.method_46426() + this.field_22758 - 1, this.method_46427() + 2,
                shineColor
        );

        class_327 font = class_310.method_1551().field_1772;
        int centerX = this.method_46426() + this.field_22758 / 2;
        // Vertical layout from the top: label at 14, code at 26, button from 38 to 56, hint at 60,
        // and feedback 10 above the bottom.
        int labelY = this.method_46427() + 14;
        int codeY = this.method_46427() + 26;

        class_2561 label = class_2561.method_43470("Session Code");
        guiGraphics.method_27534(font, label, centerX, labelY, SeamlessGuiTheme.TEXT_SECONDARY);

        class_2561 codeText = class_2561.method_43470(code)
                .method_27692(class_124.field_1067);

        guiGraphics.method_27534(font, codeText, centerX, codeY, SeamlessGuiTheme.CODE_TEXT);

        // Hint
        class_2561 hint = class_2561.method_43470("Share code with other players.");
        guiGraphics.method_27534(font, hint, centerX, this.method_46427() + 60,
                SeamlessGuiTheme.TEXT_TERTIARY);

        // Inline feedback shown for a short time after copying
        if (copiedAtMs > 0L && System.currentTimeMillis() - copiedAtMs < COPY_FEEDBACK_MS) {
            guiGraphics.method_27534(font,
                    class_2561.method_43470("Copied to clipboard"),
                    centerX, this.method_46427() + this.field_22759 - 10,
                    SeamlessGuiTheme.TEXT_SECONDARY);
        }
    }

    /**
     * Narration reads the label and the code; with an empty code only the label text remains.
     */
    @Override
    protected void method_47399(class_6382 narrationElementOutput) {
        narrationElementOutput.method_37034(class_6381.field_33788,
                class_2561.method_43470("Session Code: " + code));
    }
}
