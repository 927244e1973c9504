package melrinor.seamless;

import melrinor.seamless.client.gui.SeamlessScreens;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * A test mod's client entrypoint: nothing in Seamless opens its main menu, so this opens it
 * through SeamlessScreens.createMainMenuScreen over each new title or pause screen, as another
 * mod offering it would. The menu's Back returns to that screen.
 */
public class MainMenuOpener implements ClientModInitializer {
    private class_437 seen;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            class_437 screen = client.field_1755;
            if ((screen instanceof class_442 || screen instanceof class_433) && screen != seen) {
                seen = screen;
                client.method_1507(SeamlessScreens.createMainMenuScreen(screen));
            }
        });
    }
}
