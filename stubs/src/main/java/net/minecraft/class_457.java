// Stand-in for Minecraft's AdvancementsScreen (class_457): a plain screen keeping its arguments.
package net.minecraft;

public class class_457 extends SubScreen {
    protected final class_632 advancementHandler;

    public class_457(class_632 advancementHandler, class_437 parent) {
        super(parent, "Advancements");
        this.advancementHandler = advancementHandler;
    }
}
