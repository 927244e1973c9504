/*
 * NeoForge entry point for mod id "seamless": logs startup, then runs shared initialization in
 * CommonClass.
 */
package melrinor.seamless;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("seamless")
public class SeamlessNeoForge {
    public SeamlessNeoForge(IEventBus eventBus) {
        Seamless.LOG.info("Initializing {} on NeoForge", Seamless.MOD_NAME);
        CommonClass.init();
    }
}
