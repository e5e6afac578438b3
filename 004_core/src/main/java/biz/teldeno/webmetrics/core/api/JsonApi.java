/*
 * Marks service types whose POST and PUT methods JsonApiModule guards with a JSON content-type
 * check.
 */
package biz.teldeno.webmetrics.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonApi {
}
