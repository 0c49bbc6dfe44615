// Stand-in for Paper's org.bukkit.command.CommandSender (no registry serves Paper): who runs a command and receives its replies.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Something that can run commands: a player or the console. Messages arrive through Audience. */
public interface CommandSender extends Audience, Permissible {

    String getName();
}
