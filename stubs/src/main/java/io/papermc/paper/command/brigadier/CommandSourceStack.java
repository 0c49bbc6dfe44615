// Stand-in for Paper's io.papermc.paper.command.brigadier.CommandSourceStack (no registry serves Paper): who runs a Brigadier command.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

/** The source of a command: the sender, and the entity executing it (a player), if any. */
public interface CommandSourceStack {

    CommandSender getSender();

    @Nullable Entity getExecutor();
}
