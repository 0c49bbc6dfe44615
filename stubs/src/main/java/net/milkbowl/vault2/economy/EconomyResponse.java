// Stand-in for VaultUnlocked's net.milkbowl.vault2.economy.EconomyResponse (no registry serves VaultUnlocked): the outcome of a v2 transaction.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;

/** What a transaction did: the amount moved, the balance after it, and success or an error. */
public class EconomyResponse {

    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    public final BigDecimal amount;
    public final BigDecimal balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(BigDecimal amount, BigDecimal balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
