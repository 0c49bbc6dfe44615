// Stand-in for Paper's org.bukkit.Bukkit (no registry serves Paper): static access to the running stand-in server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jspecify.annotations.Nullable;

/** Static facade over the one running server. Servers may run one after another in a JVM. */
public final class Bukkit {

    private static volatile @Nullable Server server;

    private Bukkit() {
    }

    /** The running server; throws when none is running. */
    public static Server getServer() {
        // Paper's getServer returns the field as it is, which is null before a server is set; this
        // stub throws IllegalStateException instead.
        Server s = server;
        if (s == null) {
            throw new IllegalStateException("No server is running");
        }
        return s;
    }

    /** Installs the running server, or with {@code null} clears it so that another may start. */
    public static void setServer(@Nullable Server newServer) {
        synchronized (Bukkit.class) {
            // Paper's setServer rejects any second call and logs the server's name and version;
            // this stub logs nothing and accepts null to clear the field.
            if (newServer != null && server != null) {
                throw new UnsupportedOperationException("Cannot redefine singleton Server");
            }
            server = newServer;
        }
    }

    public static String getName() {
        return getServer().getName();
    }

    public static String getVersion() {
        return getServer().getVersion();
    }

    public static boolean getOnlineMode() {
        return getServer().getOnlineMode();
    }

    public static BukkitScheduler getScheduler() {
        return getServer().getScheduler();
    }

    public static PluginManager getPluginManager() {
        return getServer().getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return getServer().getServicesManager();
    }

    public static @Nullable Player getPlayer(UUID id) {
        return getServer().getPlayer(id);
    }

    public static @Nullable Player getPlayerExact(String name) {
        return getServer().getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return getServer().getOfflinePlayer(id);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return getServer().getOnlinePlayers();
    }

    public static Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) {
        return getServer().createInventory(owner, size, title);
    }

    public static String getMinecraftVersion() {
        return getServer().getMinecraftVersion();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return getServer().getGlobalRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return getServer().getAsyncScheduler();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return getServer().getConsoleSender();
    }
}
