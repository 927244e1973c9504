// Stand-in for Fabric Loader's FabricLoader: the mods standin.Mods knows, by id.
package net.fabricmc.loader.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import standin.Mods;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandinFabricLoader.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();
}

final class StandinFabricLoader implements FabricLoader {
    static final StandinFabricLoader INSTANCE = new StandinFabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private StandinFabricLoader() {
        for (Mods.Mod mod : Mods.all()) {
            ModMetadata metadata = new ModMetadata() {
                @Override
                public String getId() {
                    return mod.id();
                }

                @Override
                public Version getVersion() {
                    return mod::version;
                }

                @Override
                public String getName() {
                    return mod.name();
                }
            };
            mods.put(mod.id(), () -> metadata);
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        // This is a live view of the map, so removing from it drops the mod, unlike Fabric, whose
        // mod collection is unmodifiable.
        return mods.values();
    }
}
