// Stand-in helper: a plain screen that shows its title and goes back to its parent on close.
package net.minecraft;

abstract class SubScreen extends class_437 {
    protected final class_437 parent;

    SubScreen(class_437 parent, String title) {
        super(class_2561.method_43470(title));
        this.parent = parent;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
