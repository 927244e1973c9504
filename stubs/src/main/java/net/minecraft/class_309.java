// Stand-in for Minecraft's Keyboard (class_309): holds the clipboard string.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    public void method_1455(String text) {
        this.clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
