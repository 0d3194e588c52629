/*
 * Click handler for PurchaseActivity that switches on the kind code given at construction.
 */
package app.bluetooth.ui;

import android.view.View;

import com.talrobex.mijiabt.ui.activity.PurchaseActivity;

public final class PurchaseClickListener implements View.OnClickListener {
    public final int kind;
    public final PurchaseActivity activity;

    public PurchaseClickListener(PurchaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Neither action is implemented; both end in a NullPointerException.
        switch (kind) {
            case 0:
                throw null;
            default:
                throw null;
        }
    }
}
