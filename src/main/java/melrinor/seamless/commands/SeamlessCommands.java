/*
 * Adds three client-side commands to the dispatcher when NeoForge fires the client command
 * registration event. /host asks the host controller from ClientManager whether a server is
 * running. If one is, it reports the current code; if not, it starts hosting on port 25565 in a
 * new thread. /join hands a code to the join controller and, on success, connects to the returned
 * IP and port. /seamless prints fixed help text. Controller results and errors come back through
 * callbacks that echo them as chat messages to the command source, and each command returns 1 to
 * report success to Brigadier.
 */
package melrinor.seamless.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import melrinor.seamless.Seamless;
import melrinor.seamless.client.ClientManager;
import melrinor.seamless.hosting.HostController;
import melrinor.seamless.util.NeoForgeServerConnector;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Registriert Client-Commands.
 */
@EventBusSubscriber(modid = "seamless")
public class SeamlessCommands {

    /**
     * This static handler runs when client commands are registered and only adds nodes to the
     * dispatcher, so no command logic runs until a player types one.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.literal("host")
                .executes(ctx -> {
                    // ClientManager supplies the controller.
                    HostController hostController = ClientManager.getHostController();

                    // Checking isHosting first keeps a second /host from starting another server
                    // on the same port; this branch only reports state.
                    if (hostController.isHosting()) {
                        String code = hostController.getCurrentCode();
                        ctx.getSource().sendSystemMessage(Component.literal(
                                "§a[Seamless] §7Server läuft bereits!"));
                        // A null or empty code is not printed, so only the status line appears in
                        // that case.
                        if (code != null && !code.isEmpty()) {
                            ctx.getSource().sendSystemMessage(Component.literal(
                                    "§7Code: §e" + code));
                        }
                    } else {
                        // Zeige Hinweis
                        ctx.getSource().sendSystemMessage(Component.literal(
                                "§a[Seamless] §7Server wird auf Port 25565 gestartet..."));
                        ctx.getSource().sendSystemMessage(Component.literal(
                                "§7Öffne das Server-Menü für mehr Optionen!"));
                        // Like the host screen, start on a worker thread: startHosting blocks on the public IP lookup.
                        new Thread(() -> hostController.startHosting(25565, ClientManager.getUserAuth().getUserUuid(),
                                code -> ctx.getSource().sendSystemMessage(Component.literal("§7Code: §e" + code)),
                                error -> ctx.getSource().sendSystemMessage(Component.literal("§c[Seamless] " + error))),
                                "Seamless-StartHosting").start();
                    }

                    // This is logged on both branches, right after the thread is started, so it
                    // does not mean hosting succeeded.
                    Seamless.LOG.info("Host command executed");
                    return 1;
                }));

        // StringArgumentType.string() accepts one word or a quoted string, so codes containing
        // spaces must be quoted.
        dispatcher.register(Commands.literal("join")
                .then(Commands.argument("code", StringArgumentType.string())
                        .executes(ctx -> {
                            String code = StringArgumentType.getString(ctx, "code");
                            ctx.getSource().sendSystemMessage(Component.literal(
                                    "§a[Seamless] §7Versuche Server beizutreten: §e" + code));
                            ctx.getSource().sendSystemMessage(Component.literal(
                                    "§7Suche Server..."));
                            // The user's UUID goes along with the code; the success callback shows
                            // the session's IP and port and passes them to the connector, while
                            // the error callback prints the message in red.
                            ClientManager.getJoinController().joinByCode(code, ClientManager.getUserAuth().getUserUuid(), sessionInfo -> {
                                ctx.getSource().sendSystemMessage(Component.literal(
                                        "§a[Seamless] §7Server gefunden: §e" + sessionInfo.getIp() + ":" + sessionInfo.getPort()));
                                NeoForgeServerConnector.connectToServer(sessionInfo.getIp(), sessionInfo.getPort());
                            }, error -> ctx.getSource().sendSystemMessage(Component.literal("§c[Seamless] " + error)));

                            // This is written once joinByCode returns, whether or not a session
                            // was found.
                            Seamless.LOG.info("Join command executed with code: {}", code);
                            return 1;
                        })));

        // The version shown below is a fixed literal, not read from mod metadata.
        dispatcher.register(Commands.literal("seamless")
                .executes(ctx -> {
                    ctx.getSource().sendSystemMessage(Component.literal(
                            "§a§l=== Seamless Mod ==="));
                    ctx.getSource().sendSystemMessage(Component.literal(
                            "§7Version: §e1.0.0"));
                    ctx.getSource().sendSystemMessage(Component.literal(
                            "§7Commands:"));
                    ctx.getSource().sendSystemMessage(Component.literal(
                            "  §e/host §7- Starte einen Server"));
                    ctx.getSource().sendSystemMessage(Component.literal(
                            "  §e/join <code> §7- Tritt einem Server bei"));
                    ctx.getSource().sendSystemMessage(Component.literal(
                            "  §e/seamless §7- Zeige diese Info"));
                    return 1;
                }));

        // Logged once per registration event, after all three commands are added.
        Seamless.LOG.info("Registered Seamless client commands");
    }
}
