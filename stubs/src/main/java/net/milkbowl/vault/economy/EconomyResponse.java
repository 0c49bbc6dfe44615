// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse (no registry serves Vault): the outcome of a v1 transaction.
package net.milkbowl.vault.economy;

/** What a transaction did: the amount moved, the balance after it, and success or an error. */
public class EconomyResponse {

    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
