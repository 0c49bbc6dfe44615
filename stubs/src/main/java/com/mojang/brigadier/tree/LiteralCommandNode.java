// Stand-in for Mojang's com.mojang.brigadier.tree.LiteralCommandNode (no registry serves Brigadier): a node matched by a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/** A node matched by its literal word (case-insensitively by the stand-in dispatcher). */
public class LiteralCommandNode<S> extends CommandNode<S> {

    private final String literal;

    public LiteralCommandNode(String literal, @Nullable Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }
}
