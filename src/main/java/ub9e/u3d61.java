/*
 * Runtime parameter annotation with two optional strings: encoding, defaulting to binary, and
 * value, defaulting to empty.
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
public @interface u3d61 {
  String encoding() default "binary";

  String value() default "";
}
