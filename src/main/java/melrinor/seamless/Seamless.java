/*
 * Holds the mod id, the display name and the shared logger used across the mod; onInitialize does
 * nothing.
 */
package melrinor.seamless;

import melrinor.seamless.logging.SeamlessProductionLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Seamless {
    public static final String MOD_ID = "seamless";
    public static final String MOD_NAME = "Seamless";
    public static final Logger LOG = new SeamlessProductionLogger(LoggerFactory.getLogger(MOD_NAME));

    public void onInitialize() {
    }
}
