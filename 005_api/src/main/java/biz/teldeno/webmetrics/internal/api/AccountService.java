package biz.teldeno.webmetrics.internal.api;

/**
 * Interacts with billing engine payment vehicle to check balance.
 */
public interface AccountService {

    /**
     * Returns the balance details for the customer identified by both the id and the key.
     */
    AccountInfo checkBalance(String customerId, String customerKey);
}
