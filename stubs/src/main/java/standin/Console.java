// Stand-in for the game's main loop and for the person at the keyboard: ticks and draws the client, and takes commands on standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_9779;
import net.minecraft.commands.CommandSourceStack;

/**
 * One command per line; each answer ends with a line {@code END}. Commands: screen, hud, click
 * LABEL|TEXT|X Y, type TEXT, key enter|escape|tab|backspace, world [NAME], pause, leave, tick [N],
 * wait TEXT, clip, chat TEXT, quit.
 */
final class Console {
    private static final String EOF = "\0";
    private static final Map<String, Integer> KEYS = Map.of("enter", 257, "escape", 256, "tab", 258, "backspace", 259);
    private static final long WAIT_MS = 20_000;

    private final class_310 client;
    private final CommandDispatcher<CommandSourceStack> commands;
    private int mouseX = -1;
    private int mouseY = -1;

    Console(class_310 client, CommandDispatcher<CommandSourceStack> commands) {
        this.client = client;
        this.commands = commands;
    }

    /** The loop: commands as they come, then a tick and a frame every 50 ms, until input ends or quit. */
    void run(InputStream input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals(EOF) || !command(line.strip())) return;
                System.out.println("END");
            }
            // Here one tick and one frame come together, at most once per pass of about 50 ms,
            // while the game also draws frames between ticks.
            tick();
            frame();
            Thread.sleep(50);
        }
    }

    private void tick() {
        client.runTasks();
        if (client.field_1755 != null) client.field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** Draws what the window shows: the HUD while in a world, then the screen. */
    private class_332 frame() {
        class_332 context = new class_332();
        if (client.field_1687 != null) client.field_1705.method_1753(context, class_9779.ZERO);
        if (client.field_1755 != null) client.field_1755.method_25394(context, mouseX, mouseY, 0);
        return context;
    }

    /** Runs one command; false for quit. */
    private boolean command(String line) throws InterruptedException {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        class_437 screen = client.field_1755;
        switch (words[0]) {
            case "" -> { }
            case "screen" -> printScreen();
            case "hud" -> {
                class_332 context = new class_332();
                if (client.field_1687 != null) client.field_1705.method_1753(context, class_9779.ZERO);
                System.out.println("HUD");
                print(context);
            }
            case "click" -> click(arg);
            case "type" -> {
                if (screen != null) arg.codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
            }
            case "key" -> {
                Integer key = KEYS.get(arg);
                if (key == null) {
                    System.out.println("ERROR unknown key: " + arg);
                } else if (screen != null) {
                    screen.method_25404(new class_11908(key, 0, 0));
                } else if (key == 256 && client.field_1687 != null) {
                    client.method_1507(new class_433());
                }
            }
            case "world" -> client.enterWorld(arg.isEmpty() ? "New World" : arg);
            case "pause" -> client.method_1507(new class_433());
            case "leave" -> client.method_72099();
            case "tick" -> {
                for (int i = arg.isEmpty() ? 1 : Integer.parseInt(arg); i > 0; i--) {
                    tick();
                    frame();
                }
            }
            case "wait" -> waitFor(arg);
            case "clip" -> System.out.println("CLIPBOARD " + client.field_1774.getClipboard());
            case "chat" -> chat(arg);
            case "quit" -> {
                return false;
            }
            default -> System.out.println("ERROR unknown command: " + words[0]);
        }
        return true;
    }

    /** A chat line: one starting with / runs as a client command, whose messages are printed; any other is said. */
    private void chat(String text) {
        // Plain chat is only printed here, with the player's name in front, while the game sends
        // it to the server.
        if (!text.startsWith("/")) {
            System.out.println("<" + client.method_1548().method_1676() + "> " + text);
            return;
        }
        try {
            commands.execute(text.substring(1), new CommandSourceStack());
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
    }

    private void printScreen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("SCREEN none");
            return;
        }
        System.out.println("SCREEN " + screen.getClass().getSimpleName() + ": " + screen.method_25440().getString());
        for (class_364 child : screen.children()) {
            if (child instanceof class_339 w) {
                System.out.println("WIDGET " + w.method_25369().getString() + " | x=" + w.method_46426() + " y=" + w.method_46427()
                        + " w=" + w.method_25368() + " h=" + w.method_25364()
                        + (w.field_22764 ? " visible" : " hidden") + (w.field_22763 ? " active" : " inactive")
                        + (w.method_25370() ? " focused" : "") + (w instanceof class_342 f ? " text=" + f.method_1882() : ""));
            }
        }
        print(frame());
    }

    private static void print(class_332 context) {
        for (class_332.TextEntry text : context.texts) {
            System.out.println("TEXT " + text.x() + " " + text.y() + " " + text.text());
        }
        System.out.println("FILLS " + context.fills);
    }

    /** Clicks at X Y, else on the widget with that label, else on drawn text containing the argument. */
    private void click(String arg) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("ERROR no screen");
            return;
        }
        int[] at = null;
        if (arg.matches("-?\\d+ -?\\d+")) {
            String[] xy = arg.split(" ");
            at = new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
        }
        for (class_364 child : screen.children()) {
            if (at == null && child instanceof class_339 w && w.method_25369().getString().equalsIgnoreCase(arg)) {
                at = new int[] {w.method_46426() + w.method_25368() / 2, w.method_46427() + w.method_25364() / 2};
            }
        }
        for (class_332.TextEntry text : frame().texts) {
            if (at == null && text.text().contains(arg)) {
                at = new int[] {text.x() + client.field_1772.method_1727(text.text()) / 2, text.y() + 4};
            }
        }
        if (at == null) {
            System.out.println("ERROR nothing to click: " + arg);
            return;
        }
        mouseX = at[0];
        mouseY = at[1];
        boolean taken = screen.method_25402(new class_11909(mouseX, mouseY, 0), false);
        System.out.println("CLICK " + mouseX + " " + mouseY + (taken ? " taken" : " ignored"));
    }

    /** Ticks and draws until drawn text contains the argument, or gives up after WAIT_MS. */
    private void waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            tick();
            for (class_332.TextEntry drawn : frame().texts) {
                if (drawn.text().contains(text)) {
                    System.out.println("FOUND " + drawn.text());
                    return;
                }
            }
            Thread.sleep(50);
        }
        System.out.println("TIMEOUT " + text);
    }
}
