// Stand-in for FML loading the mods on NeoForge: each @Mod class built with an event bus, the @EventBusSubscriber classes registered, the registration events posted.
package standin;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class NeoForgeLoader {
    private NeoForgeLoader() {
    }

    /**
     * Loads the mods Mods found and returns the client command dispatcher they registered with. One
     * bus serves as each mod's bus and as NeoForge's game bus.
     */
    public static CommandDispatcher<CommandSourceStack> load() throws ReflectiveOperationException {
        IEventBus bus = BusBuilder.builder().build();
        ClassLoader loader = NeoForgeLoader.class.getClassLoader();
        for (Mods.Mod mod : Mods.all()) {
            for (String className : mod.entrypoints().getOrDefault("mod", List.of())) {
                Class.forName(className, true, loader).getConstructor(IEventBus.class).newInstance(bus);
                System.out.println("Constructed mod " + className);
            }
            for (String className : mod.entrypoints().getOrDefault("subscriber", List.of())) {
                bus.register(Class.forName(className, true, loader));
            }
        }
        bus.post(new RegisterPayloadHandlersEvent());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        bus.post(new RegisterClientCommandsEvent(dispatcher));
        return dispatcher;
    }
}
