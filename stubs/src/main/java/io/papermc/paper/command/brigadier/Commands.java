// Stand-in for Paper's io.papermc.paper.command.brigadier.Commands (no registry serves Paper): builds and registers Brigadier commands.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** The command registrar handed to COMMANDS lifecycle handlers, plus the tree builders. */
public interface Commands {

    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /**
     * Registers the node under its name, {@code <plugin>:<name>} and each alias that is still
     * free.
     *
     * @return the labels registered
     */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description,
            Collection<String> aliases);

    default Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description) {
        return register(node, description, List.of());
    }
}
