/*
 * Hooks the return of the HUD method method_1753, so the Seamless status overlay and the centered
 * notifications are drawn after the game's own HUD. Nothing is drawn while field_1755 on the
 * client is non-null. One overlay is created lazily per HUD instance and reused on later frames.
 * partialTick is looked up by reflection under three method names, with 0.0f as the fallback.
 */
package melrinor.seamless.mixin;

import melrinor.seamless.Seamless;
import melrinor.seamless.client.ClientManager;
import melrinor.seamless.client.gui.notify.SeamlessNotifications;
import melrinor.seamless.client.gui.overlay.InGameOverlay;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin (Client): zeichnet unseren InGame-Statusbereich oben rechts, ohne
 * irgendwelche Redirect/ModifyVariable-Konstrukte.
 *
 * Liest partialTick per Reflection und probiert dabei mehrere DeltaTracker-Methodennamen.
 * Rendert Overlay und Benachrichtigungen bei jedem Frame, wenn in-game (nicht in einem Menue).
 */
@Mixin(class_329.class)
public class MixinInGameHud {

    /**
     * Stays null when construction throws, so creation is tried again on the next eligible frame.
     */
    @Unique
    private InGameOverlay seamless$overlay;

    /**
     * Rendert das InGameOverlay bei jedem Frame, wenn in-game.
     * Das Overlay selbst entscheidet ueber Sichtbarkeit.
     */
    @Inject(at = @At("RETURN"), method = "method_1753")
    private void seamless$render(class_332 guiGraphics, class_9779 deltaTracker, CallbackInfo ci) {
        if (class_310.method_1551().field_1755 != null) return;

        if (this.seamless$overlay == null) {
            try {
                // A failure here is logged and the whole frame is skipped, notifications included.
                this.seamless$overlay = new InGameOverlay(ClientManager.getHostController());
            } catch (Exception e) {
                Seamless.LOG.error("Failed to create InGameOverlay", e);
                return;
            }
        }

        // Lookup order: getTickDelta, then getGameDeltaTime only if the first name does not exist,
        // then getRenderDeltaTime. If getTickDelta exists but invoking it fails, the outer catch
        // logs the error and keeps 0.0f without trying the other names.
        float partialTick = 0.0f;
        try {
            Method method = deltaTracker.getClass().getMethod("getTickDelta");
            partialTick = (float) method.invoke(deltaTracker);
        } catch (NoSuchMethodException e) {
            try {
                Method method = deltaTracker.getClass().getMethod("getGameDeltaTime");
                partialTick = (float) method.invoke(deltaTracker);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e2) {
                try {
                    Method method = deltaTracker.getClass().getMethod("getRenderDeltaTime");
                    partialTick = (float) method.invoke(deltaTracker);
                } catch (Exception e3) {
                    Seamless.LOG.debug("Could not extract partialTick from DeltaTracker, using 0.0f", e3);
                }
            }
        } catch (Exception e) {
            Seamless.LOG.debug("Error extracting partialTick from DeltaTracker", e);
        }

        // The mouse is passed as 0,0, so the overlay's toggle hover test fails whenever the toggle
        // box sits right of the window's left edge.
        this.seamless$overlay.renderOverlay(guiGraphics, 0, 0, partialTick);

        // Benachrichtigungen zentriert ueber den ganzen Bildschirm zeichnen.
        class_310 mc = class_310.method_1551();
        // Runs even when the overlay hid itself, because nothing here checks isVisible.
        SeamlessNotifications.renderCentered(guiGraphics,
                mc.method_22683().method_4486(),
                mc.method_22683().method_4502());
    }

}
