/*
 * Typed response wrapper whose single data value is one Account.
 */
package biz.teldeno.webmetrics.core.security;

import biz.teldeno.webmetrics.core.api.SingleValuedRestResponse;

public class AccountQueryResult extends SingleValuedRestResponse<Account> {

}
