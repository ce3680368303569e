/*
 * JAX-RS name binding: DesignerContextFilter runs only for resource classes or methods carrying
 * this annotation, as AdapterService does.
 */
package de.lanritro.x4.server.designer.access.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface WithDesignerContext {
}
