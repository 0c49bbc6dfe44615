// Stand-in for Paper's org.bukkit.entity.Player (no registry serves Paper): an online player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * An online player. Messages ({@code sendMessage}) and sounds ({@code playSound}) come through
 * the Audience methods of CommandSender.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    @Override
    String getName();
}
