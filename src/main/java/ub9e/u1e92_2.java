/*
 * Marker annotation for methods with no elements; runtime retention lets reflection check whether
 * it is present.
 */
package ub9e;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface u1e92_2 {}
