// Stand-in for brigadier's CommandDispatcher: registers literal trees and runs "literal [arg ...]" input.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final Map<String, LiteralCommandNode<S>> commands = new ConcurrentHashMap<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        // A repeated literal replaces the old node; brigadier merges it into the existing one.
        commands.put(node.getLiteral(), node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        LiteralCommandNode<S> node = commands.get(reader.readUnquotedString());
        if (node == null) throw new CommandSyntaxException("Unknown command: " + input);
        return run(node.getCommand(), node.getChildren(), reader, new HashMap<>(), source);
    }

    private int run(Command<S> command, List<ArgumentBuilder<S, ?>> children, StringReader reader,
            Map<String, Object> args, S source) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (command == null) throw new CommandSyntaxException("Incomplete command");
            return command.run(new CommandContext<>(source, args));
        }
        if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace at " + reader.getCursor());
        reader.skip();
        int start = reader.getCursor();
        // Takes the first child whose literal matches or whose argument parses, and a failed parse
        // aborts; brigadier tries all children and keeps the best parse.
        for (ArgumentBuilder<S, ?> child : children) {
            reader.setCursor(start);
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (!reader.readUnquotedString().equals(literal.getLiteral())) continue;
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                args.put(argument.getName(), argument.getType().parse(reader));
            }
            return run(child.getCommand(), child.getArguments(), reader, args, source);
        }
        throw new CommandSyntaxException("Incorrect argument at " + start);
    }
}
