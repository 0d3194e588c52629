/*
 * Turns a purchase result into the data handed back to the caller. On failure it shows the error
 * state. On success it packs the purchase id, purchase JSON, signature, order reference and
 * response code 0 into a Bundle. It then shows only the progress indicator and posts a
 * ShowResultRunnable 3 seconds later. The handler and runnable pair is recorded in the presenter's
 * pendingCallbacks.
 */
package payment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

public final class PurchaseResultListener implements PaymentListeners.ResultListener {
    public final PurchasePresenter presenter;
    public final WalletOrder payment;

    public PurchaseResultListener(PurchasePresenter presenter, WalletOrder payment) {
        this.presenter = presenter;
        this.payment = payment;
    }

    @Override
    public void onPurchaseResult(Address result) {
        if (!result.success) {
            ((PurchaseView) presenter.view).showError();
            return;
        }
        // The order reference comes from the order this listener was built with, not from the
        // result.
        String reference = payment.order.reference;
        PurchaseData data = (PurchaseData) result.data;
        Bundle bundle = new Bundle();
        bundle.putString("INAPP_PURCHASE_ID", data.purchaseId);
        androidx.appcompat.widget.u1e92_2 purchase = data.purchase;
        bundle.putString("INAPP_PURCHASE_DATA", ((JSONObject) purchase.ࠂ).toString());
        bundle.putString("INAPP_DATA_SIGNATURE", purchase.㓰());
        bundle.putString("order_reference", reference);
        bundle.putInt("RESPONSE_CODE", 0);
        PurchaseView view = (PurchaseView) presenter.view;
        view.binding.progress.setVisibility(View.VISIBLE);
        view.binding.content.setVisibility(View.INVISIBLE);
        view.binding.error.setVisibility(View.INVISIBLE);
        view.binding.retry.setVisibility(View.INVISIBLE);
        // Show the progress state, then deliver the result after a short delay
        Handler handler = new Handler();
        ShowResultRunnable runnable = new ShowResultRunnable(presenter, bundle);
        presenter.pendingCallbacks.put(handler, runnable);
        // 3000L is milliseconds, so the result is delivered 3 seconds after the progress state
        // appears.
        handler.postDelayed(runnable, 3000L);
    }
}
