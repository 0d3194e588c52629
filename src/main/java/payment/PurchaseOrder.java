/*
 * Holds a presenter and an order reference as an OrderListener and declares no callback methods of
 * its own.
 */
package payment;

public final class PurchaseOrder implements PaymentListeners.OrderListener {
    public final PurchasePresenter presenter;
    public final String orderReference;

    public PurchaseOrder(PurchasePresenter presenter, String orderReference) {
        this.presenter = presenter;
        this.orderReference = orderReference;
    }
}
