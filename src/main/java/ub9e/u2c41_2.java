/*
 * Runtime-retained parameter annotation requiring a string value, plus an encoded flag that
 * defaults to false.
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
public @interface u2c41_2 {
  String value();

  boolean encoded() default false;
}
