/*
 * Injects into class_433 at the return of method_25426, so every run of that method rebuilds a set
 * of Seamless buttons on the screen. One SeamlessOverlay per screen object is created on the first
 * run and kept in a @Unique field. Each run passes the overlay's current buttons to method_37066,
 * rebuilds them with initButtons from field_22789 and field_22790, then passes every new button to
 * method_37063.
 */
package melrinor.seamless.mixin;

import melrinor.seamless.Seamless;
import melrinor.seamless.client.gui.SeamlessOverlay;
import melrinor.seamless.client.gui.widgets.ModernButton;

import net.minecraft.class_2561;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_433.class)
public abstract class MixinPauseScreen extends class_437 {
    @Unique
    private SeamlessOverlay seamless$overlay;

    protected MixinPauseScreen(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("RETURN"))
    private void seamless$addButtons(CallbackInfo ci) {
        class_433 screen = (class_433) (Object) this;

        // Keeping the overlay between runs lets the next run find the buttons it added before and
        // remove them.
        if (seamless$overlay == null) {
            seamless$overlay = new SeamlessOverlay(0, 0, 0, 0, screen, true);
        }

        // Clear existing buttons
        for (ModernButton oldButton : seamless$overlay.getCurrentButtons()) {
            this.method_37066(oldButton);
        }

        // Initialize buttons with the current screen size
        seamless$overlay.initButtons(screen.field_22789, screen.field_22790);

        for (ModernButton button : seamless$overlay.getButtons()) {
            this.method_37063(button);
        }
        Seamless.LOG.debug("Added {} Seamless buttons to PauseScreen", seamless$overlay.getButtons().size());
    }
}
