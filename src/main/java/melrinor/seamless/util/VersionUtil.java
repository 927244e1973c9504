/*
 * Holds two version strings set at runtime and reads the os.name and java.version system
 * properties on each call, with "unknown" standing in for missing values.
 */
package melrinor.seamless.util;

public final class VersionUtil {
    /**
     * volatile makes a value set on one thread visible to readers on others; setters map null to
     * "unknown", so getters never return null.
     */
    private static volatile String mcVersion = "unknown";
    private static volatile String modVersion = "unknown";

    private VersionUtil() {}

    public static String getMcVersion() {
        return mcVersion;
    }

    public static void setMcVersion(String version) {
        mcVersion = (version != null) ? version : "unknown";
    }

    public static String getModVersion() {
        return modVersion;
    }

    public static void setModVersion(String version) {
        modVersion = (version != null) ? version : "unknown";
    }

    public static String getOs() {
        String os = System.getProperty("os.name");
        return os != null ? os : "unknown";
    }

    public static String getJavaVersion() {
        String v = System.getProperty("java.version");
        return v != null ? v : "unknown";
    }
}
