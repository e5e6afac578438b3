package biz.teldeno.webmetrics.core.security;

import biz.teldeno.webmetrics.core.api.SingleValuedRestResponse;

/**
 * Intermediate class in order to use the SingleValuedRestResponse parser.
 *
 */
public class UserQueryResult extends SingleValuedRestResponse<User> {
}
