/*
 * Marks a DataSource subclass with the category it serves; runtime retention lets
 * loadDataSourceMapper read it by reflection.
 */
package biz.teldeno.webmetrics.core.websocket.server;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebSocketDataSource {
	String category();
}
