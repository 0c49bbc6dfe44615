// Stand-in for an economy plugin behind Vault and VaultUnlocked (no registry serves them): one ledger, kept in the server folder, served through both APIs.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

/**
 * Balances by account id, scale 2. A player joining for the first time gets {@link #START}.
 * Withdrawing a negative amount or more than the balance fails; so does any transaction on an
 * account that does not exist. Like an economy plugin's, the balances outlive a restart: they are
 * kept in a file of the server folder. {@link #v1()} and {@link #v2()} expose it as Vault v1 and
 * VaultUnlocked v2 economies.
 */
final class Ledger {

    static final String NAME = "StandInEconomy";
    static final BigDecimal START = new BigDecimal("1000.00");

    private final Map<UUID, BigDecimal> balances = new HashMap<>();
    private final Path file;
    private final V1 v1 = new V1();
    private final V2 v2 = new V2();

    Ledger(Path file) {
        this.file = file;
        PropertiesFile.read(file).forEach((id, amount) -> balances.put(UUID.fromString((String) id),
                new BigDecimal((String) amount)));
    }

    private void save() {
        Properties out = new Properties();
        balances.forEach((id, amount) -> out.setProperty(id.toString(), amount.toPlainString()));
        PropertiesFile.write(file, out, "balances of the stand-in economy");
    }

    net.milkbowl.vault.economy.Economy v1() {
        return v1;
    }

    net.milkbowl.vault2.economy.Economy v2() {
        return v2;
    }

    static BigDecimal money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    /** "$1,234.50"; negative amounts "-$5.00". */
    static String format(BigDecimal amount) {
        DecimalFormat f = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        BigDecimal a = money(amount);
        return (a.signum() < 0 ? "-$" : "$") + f.format(a.abs());
    }

    synchronized boolean hasAccount(UUID id) {
        return balances.containsKey(id);
    }

    /** Opens an account with a starting balance; false when it already exists. */
    synchronized boolean open(UUID id, BigDecimal start) {
        if (balances.putIfAbsent(id, money(start)) != null) {
            return false;
        }
        save();
        return true;
    }

    synchronized BigDecimal balance(UUID id) {
        return balances.getOrDefault(id, money(BigDecimal.ZERO));
    }

    synchronized void set(UUID id, BigDecimal amount) {
        balances.put(id, money(amount));
        save();
    }

    /** Takes the amount; returns the error, or null on success. */
    synchronized @Nullable String withdraw(UUID id, BigDecimal amount) {
        BigDecimal a = money(amount);
        BigDecimal balance = balances.get(id);
        if (balance == null) {
            return "Account does not exist";
        }
        if (a.signum() < 0) {
            return "Cannot withdraw negative funds";
        }
        if (balance.compareTo(a) < 0) {
            return "Insufficient funds";
        }
        balances.put(id, balance.subtract(a));
        save();
        return null;
    }

    /** Adds the amount; returns the error, or null on success. */
    synchronized @Nullable String deposit(UUID id, BigDecimal amount) {
        BigDecimal a = money(amount);
        BigDecimal balance = balances.get(id);
        if (balance == null) {
            return "Account does not exist";
        }
        if (a.signum() < 0) {
            return "Cannot deposit negative funds";
        }
        balances.put(id, balance.add(a));
        save();
        return null;
    }

    /** The ledger as Vault v1 sees it: doubles and OfflinePlayers. */
    private final class V1 implements net.milkbowl.vault.economy.Economy {

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getName() {
            return NAME;
        }

        @Override
        public String format(double amount) {
            return Ledger.format(BigDecimal.valueOf(amount));
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balance(player.getUniqueId()).doubleValue();
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return hasAccount(player.getUniqueId())
                    && balance(player.getUniqueId()).compareTo(money(BigDecimal.valueOf(amount))) >= 0;
        }

        @Override
        public net.milkbowl.vault.economy.EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            return response(amount, withdraw(player.getUniqueId(), BigDecimal.valueOf(amount)), player.getUniqueId());
        }

        @Override
        public net.milkbowl.vault.economy.EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            return response(amount, deposit(player.getUniqueId(), BigDecimal.valueOf(amount)), player.getUniqueId());
        }

        private net.milkbowl.vault.economy.EconomyResponse response(double amount, @Nullable String error, UUID id) {
            return new net.milkbowl.vault.economy.EconomyResponse(amount, balance(id).doubleValue(),
                    error == null ? net.milkbowl.vault.economy.EconomyResponse.ResponseType.SUCCESS
                            : net.milkbowl.vault.economy.EconomyResponse.ResponseType.FAILURE,
                    error == null ? "" : error);
        }
    }

    /** The ledger as VaultUnlocked v2 sees it: BigDecimals and UUIDs. */
    private final class V2 implements net.milkbowl.vault2.economy.Economy {

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getName() {
            return NAME;
        }

        @Override
        public String format(String pluginName, BigDecimal amount) {
            return Ledger.format(amount);
        }

        @Override
        public boolean hasAccount(UUID accountId) {
            return Ledger.this.hasAccount(accountId);
        }

        @Override
        public boolean createAccount(UUID accountId, String name, boolean player) {
            return open(accountId, BigDecimal.ZERO);
        }

        @Override
        public BigDecimal getBalance(String pluginName, UUID accountId) {
            return balance(accountId);
        }

        @Override
        public boolean has(String pluginName, UUID accountId, BigDecimal amount) {
            return hasAccount(accountId) && balance(accountId).compareTo(money(amount)) >= 0;
        }

        @Override
        public net.milkbowl.vault2.economy.EconomyResponse withdraw(String pluginName, UUID accountId, BigDecimal amount) {
            return response(amount, Ledger.this.withdraw(accountId, amount), accountId);
        }

        @Override
        public net.milkbowl.vault2.economy.EconomyResponse deposit(String pluginName, UUID accountId, BigDecimal amount) {
            return response(amount, Ledger.this.deposit(accountId, amount), accountId);
        }

        private net.milkbowl.vault2.economy.EconomyResponse response(BigDecimal amount, @Nullable String error, UUID id) {
            return new net.milkbowl.vault2.economy.EconomyResponse(money(amount), balance(id),
                    error == null ? net.milkbowl.vault2.economy.EconomyResponse.ResponseType.SUCCESS
                            : net.milkbowl.vault2.economy.EconomyResponse.ResponseType.FAILURE,
                    error == null ? "" : error);
        }
    }
}
