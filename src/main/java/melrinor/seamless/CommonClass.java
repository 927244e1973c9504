package melrinor.seamless;

/**
 * Loader-neutral initialisation shared by the Fabric and NeoForge entry points. Runs on dedicated
 * servers too, so it must not touch client-only classes.
 */
public class CommonClass {

    public static void init() {
        Seamless.LOG.debug("{} common part initialised", Seamless.MOD_NAME);
    }
}
