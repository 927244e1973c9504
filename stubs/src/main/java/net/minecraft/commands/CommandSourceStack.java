// Stand-in for Minecraft's CommandSourceStack: where command feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    public Consumer<Component> output = message -> System.out.println(message.getString());

    public void sendSystemMessage(Component message) { output.accept(message); }
}
