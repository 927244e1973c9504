// Stand-in for Minecraft's ConfirmLinkScreen (class_407): asks whether to open a link.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_407 extends class_410 {
    public class_407(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, class_2561.method_43470("Do you want to open this link?"), class_2561.method_43470(url),
                class_2561.method_43470("Yes"), class_2561.method_43470("No"));
    }
}
