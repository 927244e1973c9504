// Stand-in for Minecraft's Screen (class_437): children in insertion order, focus, and input routing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Called by class_310.method_1507: sets client, size and font, then rebuilds the children. */
    public void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        drawables.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    public List<class_364> children() {
        return children;
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void method_37066(class_364 child) {
        children.remove(child);
        drawables.remove(child);
        if (focused == child) focused = null;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : List.copyOf(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25395(class_364 child) {
        if (focused != null) focused.method_25365(false);
        focused = child;
        if (child != null) child.method_25365(true);
    }

    protected void method_48265(class_364 child) {
        method_25395(child);
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public void method_25393() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    protected void method_25415(String text, boolean override) {
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        return focused != null && focused.method_25400(input);
    }

    /** Escape closes the screen, Tab moves the focus to the next visible, active widget, other keys go to the focus. */
    @Override
    public boolean method_25404(class_11908 input) {
        // Escape closes unconditionally here, whereas Minecraft first asks the screen whether
        // Escape should close it.
        if (input.key() == 256) {
            method_25419();
            return true;
        }
        // Shift is ignored, so focus only moves forward and wraps after the last widget, whereas
        // Minecraft moves backward on Shift+Tab.
        if (input.key() == 258) {
            List<class_364> focusable = children.stream()
                    .filter(c -> c instanceof class_339 w && w.field_22764 && w.field_22763).toList();
            if (!focusable.isEmpty()) {
                method_25395(focusable.get((focusable.indexOf(focused) + 1) % focusable.size()));
            }
            return true;
        }
        return focused != null && focused.method_25404(input);
    }
}
