/*
 * Builds a new map from each loaded mod's ID to its version string by walking NeoForge's mod list,
 * so mod-sync code can read the installed mods without touching the loader directly.
 */
package melrinor.seamless.modsync;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.ModList;

/**
 * NeoForge-specific implementation of IModListProvider.
 * Retrieves loaded mods from NeoForge's ModList system.
 */
public class NeoForgeModListProvider implements ModSyncManager.IModListProvider {
    
    @Override
    public Map<String, String> getLoadedMods() {
        Map<String, String> mods = new HashMap<>();
        
        ModList.get().forEachModContainer((modId, container) -> {
            String version = container.getModInfo().getVersion().toString();
            mods.put(modId, version);
        });
        
        return mods;
    }
}
