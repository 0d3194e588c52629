/*
 * Parameter annotation retained at runtime whose only element, encoded, is a boolean defaulting to
 * false.
 */
package ub9e;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ue02_2 {
  boolean encoded() default false;
}
