/*
 * Runtime-retained method annotation in which method must always be given, while path defaults to
 * empty and hasBody to false.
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
public @interface u35c9_2 {
  String method();

  String path() default "";

  boolean hasBody() default false;
}
