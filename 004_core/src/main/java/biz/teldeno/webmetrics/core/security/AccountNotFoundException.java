/*
 * Checked error raised when the home API returns no account for a requested id.
 */
package biz.teldeno.webmetrics.core.security;

public class AccountNotFoundException extends Exception {

    private static final long serialVersionUID = 7384679177507654106L;

    public AccountNotFoundException(String message){
        super(message);
    }
}
