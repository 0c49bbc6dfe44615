package me.fennoto.justauction.economy;

import java.math.BigDecimal;
import java.util.UUID;

import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jspecify.annotations.Nullable;

/**
 * Bridge over {@code VaultUnlocked v2} ({@code net.milkbowl.vault2.economy.Economy}).
 *
 * <ul>
 *   <li>Calls take the player's UUID directly; only the v1 bridge needs
 *       {@code OfflinePlayer}.</li>
 *   <li>{@link #deposit} creates a missing account first.</li>
 *   <li>Amounts are passed as scale-2 decimals.</li>
 * </ul>
 */
public final class VaultUnlockedBridge implements EconomyBridge {

    private final String pluginName;

    public VaultUnlockedBridge(String pluginName) {
        this.pluginName = pluginName;
    }

    /** The registered v2 economy, if the VaultUnlocked v2 service exists. */
    public static @Nullable Economy provider() {
        // The v2 Economy class has the same simple name as the v1 one, but this import is the
        // vault2 type.
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        return rsp == null ? null : rsp.getProvider();
    }

    @Override
    public boolean has(UUID account, long minor) {
        var e = provider();
        // pluginName is passed on every v2 call to identify this plugin to the economy.
        return e != null && e.has(pluginName, account, dec(minor));
    }

    @Override
    public boolean withdraw(UUID account, long minor) {
        var e = provider();
        return e != null && ok(e.withdraw(pluginName, account, dec(minor)));
    }

    @Override
    public boolean deposit(UUID account, long minor) {
        var e = provider();
        if (e == null) {
            return false;
        }
        // Only deposit creates a missing account; has and withdraw on a missing account are left
        // to the provider.
        if (!e.hasAccount(account)) {
            String name = Bukkit.getOfflinePlayer(account).getName();
            // Uses the UUID string as the name when the server has no cached name for the player.
            e.createAccount(account, name != null ? name : account.toString(), true);
        }
        return ok(e.deposit(pluginName, account, dec(minor)));
    }

    @Override
    public String format(long minor) {
        var e = provider();
        BigDecimal d = dec(minor);
        // Without a provider this shows a plain decimal, e.g. 1250 gives "12.50".
        return e == null ? d.toPlainString() : e.format(pluginName, d);
    }

    /** Cents as a scale-2 decimal - the shape every v2 call takes. */
    private static BigDecimal dec(long minor) {
        return BigDecimal.valueOf(minor, 2);
    }

    private static boolean ok(@Nullable EconomyResponse response) {
        return response != null && response.transactionSuccess();
    }
}
