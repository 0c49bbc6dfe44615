// Stand-in for VaultUnlocked's net.milkbowl.vault2.economy.Economy (no registry serves VaultUnlocked): the v2 economy service.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.UUID;

/** An economy provider as VaultUnlocked v2 exposes it: accounts by UUID, amounts as BigDecimal. */
public interface Economy {

    boolean isEnabled();

    String getName();

    /** The amount formatted for display; {@code pluginName} names the calling plugin. */
    String format(String pluginName, BigDecimal amount);

    boolean hasAccount(UUID accountId);

    /** Creates an account with a zero balance; false when it exists already. */
    boolean createAccount(UUID accountId, String name, boolean player);

    BigDecimal getBalance(String pluginName, UUID accountId);

    boolean has(String pluginName, UUID accountId, BigDecimal amount);

    EconomyResponse withdraw(String pluginName, UUID accountId, BigDecimal amount);

    EconomyResponse deposit(String pluginName, UUID accountId, BigDecimal amount);
}
