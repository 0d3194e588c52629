/*
 * Adapts PaymentResultListener by passing each payment result, together with the stored presenter,
 * to the static PurchasePresenter.handlePaymentResult.
 */
package payment;

public final class PaymentResultForwarder implements PaymentListeners.PaymentResultListener {
    public final PurchasePresenter presenter;

    public PaymentResultForwarder(PurchasePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onPaymentResult(PaymentResult result) {
        PurchasePresenter.handlePaymentResult(presenter, result);
    }
}
