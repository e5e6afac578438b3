package biz.teldeno.webmetrics.internal.api;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The balance details the billing engine returns for a customer.
 */
public class AccountInfo implements Serializable {

    /**
     * Null until set; BigDecimal keeps the amount exact.
     */
    private BigDecimal balance;

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
