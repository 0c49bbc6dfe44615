// Stand-in for Vault's net.milkbowl.vault.economy.Economy (no registry serves Vault): the v1 economy service.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider as Vault v1 exposes it: balances as doubles, players as OfflinePlayer. */
public interface Economy {

    boolean isEnabled();

    String getName();

    /** The amount formatted for display, with currency sign. */
    String format(double amount);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
