package melrinor.seamless.platform.services;

/**
 * Platform-specific helper interface for loader-agnostic services.
 */
public interface IPlatformHelper {

    /**
     * @return The name of the current platform
     */
    String getPlatformName();

    /**
     * Check if a mod is loaded by ID.
     */
    boolean isModLoaded(String modId);

    /**
     * @return true if running in a development environment
     */
    boolean isDevelopmentEnvironment();

    /**
     * @return The current environment type ("development" or "production")
     */
    default String getEnvironmentName() {
        // Only these two strings are ever returned, and they come straight from
        // isDevelopmentEnvironment(). Callers comparing names should expect exactly these.
        return isDevelopmentEnvironment() ? "development" : "production";
    }
}
