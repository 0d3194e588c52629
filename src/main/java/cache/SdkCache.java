/*
 * App.isProVersion calls refresh and then looks up "pro_version" in entries.
 */
package cache;

import android.content.Context;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.HashMap;
import java.util.Map;

/** The products the user owns, as the billing library last stored them. */
public final class SdkCache {
    public final Map<String, TransactionDetails> entries = new HashMap<>();
    private final BillingProcessor processor;

    public SdkCache(final Context context) {
        // Built with neither a license key nor a handler.
        processor = BillingProcessor.newBillingProcessor(context, null, null);
    }

    /**
     * The map is cleared only after the reload, then refilled from the owned product ids, so an
     * empty list leaves it empty.
     */
    public final void refresh() {
        processor.loadOwnedPurchasesFromGoogle();
        entries.clear();
        for (final String productId : processor.listOwnedProducts()) {
            entries.put(productId, processor.getPurchaseTransactionDetails(productId));
        }
    }
}
