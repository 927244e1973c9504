// Stand-in for Minecraft's OpenToLanScreen (class_436): a plain screen with a title.
package net.minecraft;

public class class_436 extends SubScreen {
    public class_436(class_437 parent) {
        super(parent, "Open to LAN");
    }
}
