package cache;

import android.content.Context;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.HashMap;
import java.util.Map;

/** The products the user owns, as the billing library last stored them. */
public final class SdkCache {
    public final Map<String, TransactionDetails> entries = new HashMap<>();
    private final Context context;

    public SdkCache(final Context context) {
        this.context = context;
    }

    public final void refresh() {
        // A processor keeps the owned list it read when it was made, so a new one is made here:
        // it sees a purchase that another processor recorded in this session too.
        final BillingProcessor processor = BillingProcessor.newBillingProcessor(context, null, null);
        processor.loadOwnedPurchasesFromGoogle();
        entries.clear();
        for (final String productId : processor.listOwnedProducts()) {
            entries.put(productId, processor.getPurchaseTransactionDetails(productId));
        }
    }
}
