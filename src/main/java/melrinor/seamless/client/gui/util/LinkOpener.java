package melrinor.seamless.client.gui.util;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_407;
import net.minecraft.class_437;

/**
 * Opens web links through the game's confirm-link screen.
 */
public final class LinkOpener {

    private LinkOpener() {}

    /**
     * Asks before opening url in the browser. Either answer returns to parent.
     */
    public static void openConfirm(class_437 parent, String url) {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new class_407(confirmed -> {
            if (confirmed) class_156.method_668().method_670(url);
            mc.method_1507(parent);
        }, url, true));
    }
}
