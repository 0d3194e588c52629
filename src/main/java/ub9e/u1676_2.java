/*
 * Parameter annotation retained at runtime, with one boolean flag named encoded that is false
 * unless set.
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
public @interface u1676_2 {
  boolean encoded() default false;
}
