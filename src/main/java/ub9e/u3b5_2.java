/*
 * Parameter annotation retained at runtime with a single encoding string whose default is the text
 * binary.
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
public @interface u3b5_2 {
  String encoding() default "binary";
}
