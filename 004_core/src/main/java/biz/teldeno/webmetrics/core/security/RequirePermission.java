package biz.teldeno.webmetrics.core.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * Annotation to augment methods on REST services that require an authentication and / or a permission
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequirePermission {
    /**
     * The single permission a caller must hold to invoke the annotated method.
     */
    Permission value();
}
