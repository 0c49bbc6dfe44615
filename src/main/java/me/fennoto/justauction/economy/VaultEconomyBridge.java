/*
 * Adapts the cent-based EconomyBridge to the Vault v1 economy service, turning each amount into a
 * two-decimal double and each account UUID into an OfflinePlayer before delegating. The provider
 * is looked up from the Bukkit services manager on every call rather than held, so when no Vault
 * economy is registered has, withdraw and deposit return false and format falls back to a plain
 * decimal string.
 */
package me.fennoto.justauction.economy;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jspecify.annotations.Nullable;

/**
 * Bridge over Vault v1 ({@code net.milkbowl.vault.economy.Economy}): thin
 * delegation to the registered provider.
 */
public final class VaultEconomyBridge implements EconomyBridge {

    /** The registered Vault economy, if any. */
    public static @Nullable Economy provider() {
        RegisteredServiceProvider<Economy> rsp =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        // A null registration means no Vault economy is registered; every operation below treats a
        // null provider as unavailable.
        return rsp == null ? null : rsp.getProvider();
    }

    @Override
    public boolean has(UUID account, long minor) {
        var e = provider();
        return e != null && e.has(offline(account), Money.toDouble(minor));
    }

    @Override
    public boolean withdraw(UUID account, long minor) {
        var e = provider();
        return e != null && ok(e.withdrawPlayer(offline(account), Money.toDouble(minor)));
    }

    @Override
    public boolean deposit(UUID account, long minor) {
        var e = provider();
        return e != null && ok(e.depositPlayer(offline(account), Money.toDouble(minor)));
    }

    @Override
    public String format(long minor) {
        var e = provider();
        // Without a provider the fallback drops trailing zeros: 1250 cents becomes 12.5 and prints
        // as "12.5".
        return e == null ? Double.toString(Money.toDouble(minor)) : e.format(Money.toDouble(minor));
    }

    private static boolean ok(@Nullable EconomyResponse response) {
        // A null response and one that does not report success both count as failure.
        return response != null && response.transactionSuccess();
    }

    private static OfflinePlayer offline(UUID id) {
        return Bukkit.getOfflinePlayer(id);
    }
}
