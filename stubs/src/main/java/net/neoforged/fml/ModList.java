// Stand-in for NeoForge FML's ModList: the mods standin.Mods knows, by id.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import standin.Mods;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {
        for (Mods.Mod mod : Mods.all()) {
            ArtifactVersion version = new ArtifactVersion() {
                @Override
                public String toString() {
                    return mod.version();
                }
            };
            IModInfo info = () -> version;
            containers.put(mod.id(), new ModContainer(info));
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        containers.forEach(action);
    }
}
