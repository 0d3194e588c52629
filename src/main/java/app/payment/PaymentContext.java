/*
 * Shared holder for a Helper; TransactionStatusHandler casts that Helper's value to a
 * JsonDeviceParser.
 */
package app.payment;

import app.util.Helper;

public final class PaymentContext {
    public final Helper flow;

    public PaymentContext(Helper flow) {
        this.flow = flow;
    }
}
