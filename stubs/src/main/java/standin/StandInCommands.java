// Stand-in for Paper's Brigadier command dispatcher (no registry serves Paper or Brigadier): registers command trees and runs command lines.
package standin;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * Command labels and their trees. A line is parsed word by word from the label's node: a literal
 * child matching the next word (ignoring case) wins, else the first argument child that parses;
 * children whose requirement the sender fails are invisible. The deepest node's command runs. A
 * failure sends the sender one red line, never a stack trace.
 */
final class StandInCommands {

    private record Registration(Plugin plugin, LiteralCommandNode<CommandSourceStack> node,
            @Nullable String description) {
    }

    private record Source(CommandSender getSender, @Nullable Entity getExecutor) implements CommandSourceStack {
    }

    private final Logger log;
    private final Map<String, Registration> labels = new ConcurrentHashMap<>();

    StandInCommands(Logger log) {
        this.log = log;
    }

    /** The registrar given to a plugin's COMMANDS handlers. */
    Commands registrar(Plugin plugin) {
        return (node, description, aliases) -> register(plugin, node, description, aliases);
    }

    private Set<String> register(Plugin plugin, LiteralCommandNode<CommandSourceStack> node,
            @Nullable String description, Collection<String> aliases) {
        Registration registration = new Registration(plugin, node, description);
        String namespace = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        Set<String> done = new LinkedHashSet<>();
        String name = node.getLiteral().toLowerCase(Locale.ROOT);
        labels.put(namespace + name, registration);
        done.add(namespace + name);
        if (labels.putIfAbsent(name, registration) == null) {
            done.add(name);
        }
        for (String alias : aliases) {
            String a = alias.strip().toLowerCase(Locale.ROOT);
            if (a.isEmpty() || a.contains(" ")) {
                continue;
            }
            if (labels.putIfAbsent(a, registration) == null) {
                done.add(a);
            }
            labels.putIfAbsent(namespace + a, registration);
        }
        return done;
    }

    /** Runs a command line (without the slash) as the sender, on the calling thread. */
    void execute(CommandSender sender, String line) {
        String input = line.strip();
        if (input.startsWith("/")) {
            input = input.substring(1);
        }
        CommandSourceStack source = new Source(sender, sender instanceof Entity e ? e : null);
        StringReader reader = new StringReader(input);
        String label = word(reader);
        Registration registration = labels.get(label.toLowerCase(Locale.ROOT));
        if (registration == null || !registration.plugin().isEnabled() || !registration.node().canUse(source)) {
            fail(sender, "Unknown or incomplete command: " + input);
            return;
        }
        CommandNode<CommandSourceStack> node = registration.node();
        Map<String, Object> arguments = new HashMap<>();
        while (reader.canRead()) {
            while (reader.canRead() && reader.peek() == ' ') {
                reader.skip();
            }
            int start = reader.getCursor();
            String next = word(reader);
            reader.setCursor(start);
            CommandNode<CommandSourceStack> chosen = null;
            CommandSyntaxException error = null;
            // Unlike Brigadier's dispatcher, which parses every usable child and keeps the parse
            // that reads furthest, this loop commits to the first matching literal, else to the
            // first argument that parses. It never backtracks if a later word then fails.
            for (CommandNode<CommandSourceStack> child : node.getChildren()) {
                if (child instanceof LiteralCommandNode<CommandSourceStack> literal
                        && literal.getLiteral().equalsIgnoreCase(next) && child.canUse(source)) {
                    chosen = child;
                    reader.setCursor(start + next.length());
                    break;
                }
            }
            if (chosen == null) {
                for (CommandNode<CommandSourceStack> child : node.getChildren()) {
                    if (!(child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument) || !child.canUse(source)) {
                        continue;
                    }
                    reader.setCursor(start);
                    try {
                        Object value = argument.getType().parse(reader);
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw new CommandSyntaxException(
                                    "Expected whitespace to end one argument, but found trailing data", input,
                                    reader.getCursor());
                        }
                        arguments.put(argument.getName(), value);
                        chosen = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (error == null) {
                            error = e;
                        }
                    }
                }
            }
            if (chosen == null) {
                fail(sender, error != null
                        ? error.getRawMessage() + ": " + input
                        : "Unknown or incomplete command: " + input);
                return;
            }
            // Redirects and forks are not followed here, as they are in Brigadier; only the chosen
            // node's own children are tried for the next word.
            node = chosen;
        }
        Command<CommandSourceStack> command = node.getCommand();
        if (command == null) {
            fail(sender, "Unknown or incomplete command: " + input);
            return;
        }
        try {
            // Brigadier's dispatcher returns the command's int result, but here it is dropped.
            command.run(new CommandContext<>(source, input, arguments));
        } catch (CommandSyntaxException e) {
            fail(sender, e.getRawMessage());
        } catch (RuntimeException e) {
            fail(sender, "An unexpected error occurred trying to execute that command");
            log.log(Level.SEVERE, "Command '" + input + "' of " + sender.getName() + " failed", e);
        }
    }

    /** The text up to the next space (the reader ends after it). */
    private static String word(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    private static void fail(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message, NamedTextColor.RED));
    }
}
