// Stand-in for brigadier's LiteralCommandNode: a registered top-level command.
package com.mojang.brigadier.tree;

import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.ArgumentBuilder;

public class LiteralCommandNode<S> {
    private final String literal;
    private final Command<S> command;
    private final List<ArgumentBuilder<S, ?>> children;

    public LiteralCommandNode(String literal, Command<S> command, List<ArgumentBuilder<S, ?>> children) {
        this.literal = literal;
        this.command = command;
        this.children = children;
    }

    public String getLiteral() { return literal; }
    public Command<S> getCommand() { return command; }
    /**
     * The children stay unbuilt ArgumentBuilders here, unlike brigadier, whose getChildren returns
     * built CommandNodes.
     */
    public List<ArgumentBuilder<S, ?>> getChildren() { return children; }
}
