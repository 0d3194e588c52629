/*
 * Parameter annotation kept at runtime; its string value is mandatory, while the encoded flag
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
public @interface u34da_2 {
  String value();

  boolean encoded() default false;
}
