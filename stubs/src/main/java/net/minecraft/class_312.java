// Stand-in for Minecraft's Mouse (class_312): there is no cursor to lock.
package net.minecraft;

public class class_312 {
    public void method_1612() {
    }
}
