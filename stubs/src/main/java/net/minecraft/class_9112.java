// Stand-in for Minecraft's CookieStorage (class_9112): a type only; null is passed.
package net.minecraft;

public record class_9112() {
}
