package event.impl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lifecycle.Lifecycle;

/**
 * Marks a method which will be invoked when the Lifecycle's state changes.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnEvent {
    /**
     * @return The type of the callback event.
     */
    Lifecycle.Event value();
}
