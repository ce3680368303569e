// Stand-in for the X4 server's JaxrsPlugin: marks the resources and providers the server registers.
package de.lanritro.x4.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JaxrsPlugin {
}
