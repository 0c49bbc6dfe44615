// Stand-in for Paper's org.bukkit.inventory.InventoryHolder (no registry serves Paper): something that owns an inventory.
package org.bukkit.inventory;

/** An object that owns an inventory (a player, a container, a plugin menu). */
public interface InventoryHolder {

    Inventory getInventory();
}
