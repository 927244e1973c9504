// Stand-in for Minecraft's Util (class_156): only the operating system's link opener, which prints the link.
package net.minecraft;

public class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    /** Stand-in for Util.OperatingSystem: opening a link prints it. */
    public static class class_158 {
        public void method_670(String url) {
            System.out.println("Opening link: " + url);
        }
    }
}
