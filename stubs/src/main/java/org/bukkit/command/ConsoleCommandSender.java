// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender (no registry serves Paper): the server console as a sender.
package org.bukkit.command;

/** The server console. It holds every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
