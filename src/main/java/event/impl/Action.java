/*
 * A single no-argument callback; generated lifecycle adapters are constructed as this type.
 */
package event.impl;

public interface Action {
    void perform();
}
