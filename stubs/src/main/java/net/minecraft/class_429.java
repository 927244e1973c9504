// Stand-in for Minecraft's OptionsScreen (class_429): a plain screen keeping its arguments.
package net.minecraft;

public class class_429 extends SubScreen {
    protected final class_315 options;

    public class_429(class_437 parent, class_315 options) {
        super(parent, "Options");
        this.options = options;
    }
}
