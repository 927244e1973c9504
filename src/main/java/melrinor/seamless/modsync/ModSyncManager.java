package melrinor.seamless.modsync;

import melrinor.seamless.Seamless;
import melrinor.seamless.networking.ModSyncPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mod Sync Manager
 * Handles mod compatibility checking between host and client
 */
public class ModSyncManager {

    private final IModListProvider modListProvider;
    private final Map<String, String> hostMods; // modId -> version

    public ModSyncManager(IModListProvider modListProvider) {
        this.modListProvider = modListProvider;
        this.hostMods = new HashMap<>();
    }

    /**
     * Get local mods and their versions
     */
    public List<ModSyncPacket.ModInfo> getLocalMods() {
        List<ModSyncPacket.ModInfo> mods = new ArrayList<>();
        Map<String, String> modList = modListProvider.getLoadedMods();

        for (Map.Entry<String, String> entry : modList.entrySet()) {
            mods.add(new ModSyncPacket.ModInfo(entry.getKey(), entry.getValue()));
        }

        return mods;
    }

    /**
     * Set host mod list
     */
    public void setHostMods(List<ModSyncPacket.ModInfo> hostMods) {
        this.hostMods.clear();
        for (ModSyncPacket.ModInfo mod : hostMods) {
            this.hostMods.put(mod.modId, mod.version);
        }
        Seamless.LOG.debug("Received host mod list with {} mods", hostMods.size());
    }

    /**
     * Compare local mods with host mods
     * 
     * @return ModSyncResult with missing and incompatible mods
     */
    public ModSyncResult compareMods() {
        Map<String, String> localMods = modListProvider.getLoadedMods();
        List<String> missingMods = new ArrayList<>();
        List<String> incompatibleMods = new ArrayList<>();

        // Check for mods the host has that we don't
        for (Map.Entry<String, String> hostMod : hostMods.entrySet()) {
            String modId = hostMod.getKey();
            String hostVersion = hostMod.getValue();

            if (!localMods.containsKey(modId)) {
                missingMods.add(modId + " (v" + hostVersion + ")");
            } else {
                String localVersion = localMods.get(modId);
                if (!hostVersion.equals(localVersion)) {
                    incompatibleMods.add(modId + " (Host: v" + hostVersion + ", Local: v" + localVersion + ")");
                }
            }
        }

        // Check for mods we have that the host doesn't (informational only)
        for (String localModId : localMods.keySet()) {
            if (!hostMods.containsKey(localModId) && !localModId.equals("seamless")) {
                Seamless.LOG.debug("Client has extra mod: {} (not on host)", localModId);
            }
        }

        return new ModSyncResult(missingMods, incompatibleMods);
    }

    /**
     * Check if local mods are compatible with host
     * 
     * @return true if compatible (same mods and versions)
     */
    public boolean areModsCompatible() {
        ModSyncResult result = compareMods();
        return result.getMissingMods().isEmpty() && result.getIncompatibleMods().isEmpty();
    }

    /**
     * Mod synchronization result
     */
    public static class ModSyncResult {
        private final List<String> missingMods;
        private final List<String> incompatibleMods;

        public ModSyncResult(List<String> missingMods, List<String> incompatibleMods) {
            this.missingMods = missingMods;
            this.incompatibleMods = incompatibleMods;
        }

        public List<String> getMissingMods() {
            return missingMods;
        }

        public List<String> getIncompatibleMods() {
            return incompatibleMods;
        }

        public boolean hasIssues() {
            return !missingMods.isEmpty() || !incompatibleMods.isEmpty();
        }

        /**
         * Get formatted error message
         */
        public String getMessage() {
            if (!hasIssues()) {
                return "All mods are compatible!";
            }

            StringBuilder msg = new StringBuilder();
            if (!missingMods.isEmpty()) {
                msg.append("Missing mods: ").append(String.join(", ", missingMods));
            }
            if (!incompatibleMods.isEmpty()) {
                if (msg.length() > 0)
                    msg.append("\n");
                msg.append("Incompatible mods: ").append(String.join(", ", incompatibleMods));
            }

            return msg.toString();
        }
    }

    /**
     * Interface for platform-specific mod list retrieval
     */
    public interface IModListProvider {
        /**
         * Get all loaded mods and their versions
         * 
         * @return Map of modId -> version
         */
        Map<String, String> getLoadedMods();
    }
}
