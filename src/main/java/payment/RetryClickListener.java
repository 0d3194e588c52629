/*
 * Forwards a retry tap to PurchaseFragment.retry(), reached through the view held by the session's
 * presenter.
 */
package payment;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {
    public final PurchaseView fragment;

    public RetryClickListener(PurchaseView fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        PurchaseView view = (PurchaseView) fragment.session.presenter;
        // This local variable shadows the field of the same name.
        PurchaseFragment fragment = view.fragment;
        fragment.retry();
    }
}
