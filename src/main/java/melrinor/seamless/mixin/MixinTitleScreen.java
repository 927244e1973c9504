/*
 * Adds Seamless buttons to class_442 at the return of method_25426, using the same remove, rebuild
 * and add sequence as the class_433 mixin, but it builds its SeamlessOverlay with false as the
 * last argument instead of true.
 */
package melrinor.seamless.mixin;

import melrinor.seamless.Seamless;
import melrinor.seamless.client.gui.SeamlessOverlay;
import melrinor.seamless.client.gui.widgets.ModernButton;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public abstract class MixinTitleScreen extends class_437 {
    @Unique
    private SeamlessOverlay seamless$overlay;

    protected MixinTitleScreen(class_2561 title) {
        super(title);
    }

    @Inject(at = @At("RETURN"), method = "method_25426")
    private void seamless$init(CallbackInfo info) {
        class_442 screen = (class_442) (Object) this;

        // The overlay is created once per screen object and reused, so the buttons from an earlier
        // run are still known when the screen is set up again.
        if (seamless$overlay == null) {
            seamless$overlay = new SeamlessOverlay(0, 0, 0, 0, screen, false);
        }

        // Clear existing buttons to prevent duplicates on re-init
        for (ModernButton oldButton : seamless$overlay.getCurrentButtons()) {
            this.method_37066(oldButton);
        }

        // The buttons are laid out from field_22789 and field_22790 as they stand at this run.
        seamless$overlay.initButtons(screen.field_22789, screen.field_22790);

        for (ModernButton button : seamless$overlay.getButtons()) {
            this.method_37063(button);
        }
        Seamless.LOG.debug("Added {} Seamless buttons to TitleScreen", seamless$overlay.getButtons().size());
    }
}
