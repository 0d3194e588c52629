package payment;

import android.view.View;

public final class CancelClickListener implements View.OnClickListener {
    public final SyncState parent;

    /**
     * @param parent The parent class that will respond to the events.
     */
    public CancelClickListener(SyncState parent) {
        this.parent = parent;
    }

    /**
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        // Records the cancel event for the current method, then clears the loading state on the
        // session's presenter.
        WalletFeature feature = parent.session;
        feature.track(parent.method, "cancel");
        ((SyncState) feature.presenter).setLoading(false);
    }
}
