/*
 * Method marker annotation with no elements, retained at runtime and shown in generated
 * documentation.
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
public @interface u2d4e_2 {}
