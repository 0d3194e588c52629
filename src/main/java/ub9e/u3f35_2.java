/*
 * Method annotation kept at runtime whose value is a required array of strings with no default.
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
public @interface u3f35_2 {
  String[] value();
}
