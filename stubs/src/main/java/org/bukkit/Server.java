// Stand-in for Paper's org.bukkit.Server (no registry serves Paper): what a plugin asks of the running server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jspecify.annotations.Nullable;

/** The server a plugin runs in; implemented by the stand-in server. */
public interface Server {

    Logger getLogger();

    /** The server software's name. */
    String getName();

    /** The server software's version, with the Minecraft version. */
    String getVersion();

    /** Whether players are authenticated; an offline-mode server derives ids from names. */
    boolean getOnlineMode();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    /** The online player with this id, or null. */
    @Nullable Player getPlayer(UUID id);

    /** The online player with exactly this name (ignoring case), or null. */
    @Nullable Player getPlayerExact(String name);

    /** The online player, or an offline one whose name is known when they ever joined. */
    OfflinePlayer getOfflinePlayer(UUID id);

    /** A snapshot of the online players, in join order. */
    Collection<? extends Player> getOnlinePlayers();

    /** A chest-like inventory; {@code size} must be a multiple of 9 from 9 to 54. */
    Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title);

    String getMinecraftVersion();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    ConsoleCommandSender getConsoleSender();
}
