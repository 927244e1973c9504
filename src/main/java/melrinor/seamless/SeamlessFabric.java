package melrinor.seamless;

import net.fabricmc.api.ModInitializer;

public class SeamlessFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        Seamless.LOG.debug("Initializing {} on Fabric", Seamless.MOD_NAME);
        CommonClass.init();
    }
}
