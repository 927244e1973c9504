/*
 * Data carrier for comparing installed mods. REQUEST_MODS asks for the list, SEND_MODS carries
 * ModInfo id and version pairs, and MODS_MISMATCH reports missing and incompatible mod ids. Both
 * constructors start all three lists empty, so a factory packet has lists that are unused but not
 * null.
 */
package melrinor.seamless.networking;

import java.util.ArrayList;
import java.util.List;

public class ModSyncPacket {
    public enum Type {
        REQUEST_MODS,
        SEND_MODS,
        MODS_MISMATCH
    }
    
    public Type type;
    public List<ModInfo> mods;
    public List<String> missingMods;
    public List<String> incompatibleMods;
    
    public static class ModInfo {
        public String modId;
        public String version;
        
        public ModInfo() {}
        
        public ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }
    }
    
    public ModSyncPacket() {
        this.mods = new ArrayList<>();
        this.missingMods = new ArrayList<>();
        this.incompatibleMods = new ArrayList<>();
    }
    
    public ModSyncPacket(Type type) {
        this.type = type;
        this.mods = new ArrayList<>();
        this.missingMods = new ArrayList<>();
        this.incompatibleMods = new ArrayList<>();
    }
    
    public static ModSyncPacket requestMods() {
        return new ModSyncPacket(Type.REQUEST_MODS);
    }
    
    /**
     * Stores the caller's list directly, without copying; modsMismatch does the same with both of
     * its lists.
     */
    public static ModSyncPacket sendMods(List<ModInfo> mods) {
        ModSyncPacket packet = new ModSyncPacket(Type.SEND_MODS);
        packet.mods = mods;
        return packet;
    }
    
    public static ModSyncPacket modsMismatch(List<String> missingMods, List<String> incompatibleMods) {
        ModSyncPacket packet = new ModSyncPacket(Type.MODS_MISMATCH);
        packet.missingMods = missingMods;
        packet.incompatibleMods = incompatibleMods;
        return packet;
    }
}
