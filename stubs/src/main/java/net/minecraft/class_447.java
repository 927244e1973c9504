// Stand-in for Minecraft's StatsScreen (class_447): a plain screen keeping its arguments.
package net.minecraft;

public class class_447 extends SubScreen {
    protected final class_3469 statHandler;

    public class_447(class_437 parent, class_3469 statHandler) {
        super(parent, "Statistics");
        this.statHandler = statHandler;
    }
}
