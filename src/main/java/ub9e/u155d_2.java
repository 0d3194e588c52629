/*
 * Parameter annotation kept at runtime for reflection; every use must explicitly supply its
 * required string value.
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
public @interface u155d_2 {
  String value();
}
