// Stand-in for the game's start inside the loader: the mods' entrypoints (or NeoForge's loading), the client and the title screen, then the console.
package standin;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.commands.CommandSourceStack;

public final class Game {
    private Game() {
    }

    public static void main(String[] args) throws Exception {
        String name = "Player";
        UUID uuid = null;
        String gameDir = "run";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--username" -> name = args[i + 1];
                case "--uuid" -> uuid = UUID.fromString(args[i + 1]);
                case "--gameDir" -> gameDir = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        // NeoForge loads the mods its own way (NeoForgeLoader); the client commands are its.
        CommandDispatcher<CommandSourceStack> commands = Mods.neoForge ? NeoForgeLoader.load() : new CommandDispatcher<>();
        List<Mods.Mod> fabricMods = Mods.neoForge ? List.of() : Mods.all();
        // Fabric Loader: every mod's "main" entrypoints, then every mod's "client" entrypoints.
        for (Mods.Mod mod : fabricMods) {
            for (String className : mod.entrypoints().getOrDefault("main", List.of())) {
                ((ModInitializer) instantiate(className)).onInitialize();
                System.out.println("Ran main entrypoint " + className);
            }
        }
        for (Mods.Mod mod : fabricMods) {
            for (String className : mod.entrypoints().getOrDefault("client", List.of())) {
                ((ClientModInitializer) instantiate(className)).onInitializeClient();
                System.out.println("Ran client entrypoint " + className);
            }
        }

        class_310 client = new class_310(new File(gameDir), name, uuid);
        try (InputStream lang = Game.class.getClassLoader().getResourceAsStream("assets/seamless/lang/en_us.json")) {
            if (lang != null) {
                class_2561.loadLanguage(lang);
            }
        }
        client.method_1507(new class_442());
        System.out.println("Title screen open: " + client.field_1755.method_25440().getString());
        new Console(client, commands).run(System.in);
        System.exit(0);
    }

    private static Object instantiate(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, Game.class.getClassLoader()).getDeclaredConstructor().newInstance();
    }
}
