// Stand-in for Minecraft's SocialInteractionsScreen (class_5522): a plain screen with a title.
package net.minecraft;

public class class_5522 extends SubScreen {
    public class_5522(class_437 parent) {
        super(parent, "Social Interactions");
    }
}
