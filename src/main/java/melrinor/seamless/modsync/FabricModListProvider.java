package melrinor.seamless.modsync;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Fabric-specific implementation of IModListProvider.
 * Retrieves loaded mods from Fabric Loader, leaving out the builtin java, minecraft and
 * fabricloader entries (a different Java or loader version is not an incompatible mod).
 */
public class FabricModListProvider implements ModSyncManager.IModListProvider {

    private static final Set<String> BUILTIN = Set.of("java", "minecraft", "fabricloader");

    @Override
    public Map<String, String> getLoadedMods() {
        Map<String, String> mods = new HashMap<>();

        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            String modId = container.getMetadata().getId();
            if (!BUILTIN.contains(modId)) {
                mods.put(modId, container.getMetadata().getVersion().getFriendlyString());
            }
        }

        return mods;
    }
}
