// Stand-in for Minecraft's SaveProperties / WorldData (class_5219).
package net.minecraft;

public interface class_5219 {
    class_1267 method_207();
    String method_150();
}
