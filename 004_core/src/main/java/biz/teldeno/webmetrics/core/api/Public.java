/*
 * Marker for types, kept at runtime so reflection can read it.
 */
package biz.teldeno.webmetrics.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Public {
}
