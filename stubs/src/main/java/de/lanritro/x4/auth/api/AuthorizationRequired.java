// Stand-in for the X4 server's AuthorizationRequired: the call needs one of the privileges, or the resolver's consent.
package de.lanritro.x4.auth.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizationRequired {

	String[] oneOfPrivileges() default {};

	Class<? extends AuthorizationContextResolver> contextResolver() default AuthorizationContextResolver.class;
}
