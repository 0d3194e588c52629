/*
 * Handles a tap on the chosen payment method, doing nothing until a method is set. For "paypal" or
 * "credit_card" it submits the stored token and wallet details through the presenter's parent. If
 * either of those is missing, it asks for a token instead. For any other method it opens a store
 * page, trying an installed store app first. If that fails it tries a web page, then the holder's
 * fallback URL or the parent's fallback(). Each handled tap is tracked as the method with "next".
 */
package payment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

public final class PaymentMethodClickListener implements View.OnClickListener {
    public final SyncState parent;

    /**
     * @param parent The parent class that will respond to the events.
     */
    public PaymentMethodClickListener(SyncState parent) {
        this.parent = parent;
    }

    /**
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        String method = parent.method;
        // With no method chosen the tap is ignored entirely, so nothing is tracked.
        if (method == null) {
            return;
        }

        WalletFeature feature = parent.session;
        boolean webPayment = method.equals("paypal") || method.equals("credit_card");
        WalletSession backend = feature.presenter;
        if (webPayment) {
            feature.track(method, "next");
            // The presenter is cast to SyncState, so any other presenter type throws
            // ClassCastException here.
            SyncState state = ((SyncState) backend);
            WalletToken tokenResult = state.tokenResult;
            String token = tokenResult.value;
            // Both the token and the wallet are required; if either is missing, requestToken()
            // runs and nothing is submitted on this tap.
            if (token == null) {
                state.requestToken();
                return;
            }
            WalletBalance wallet = state.wallet;
            if (wallet == null) {
                state.requestToken();
                return;
            }
            // sign() is called on every submit, so each submission carries a signature produced at
            // that moment.
            state.parent.submit(method, token, tokenResult.reference, (String) wallet.name, (String) wallet.phone,
                    (String) wallet.email, state.signer.sign());
        } else {
            feature.track(method, "next");
            WalletHolder holder = feature.holder;
            // Prefer the Bazaar app's details page; otherwise fall back to the web page
            Intent storeIntent = new Intent("android.intent.action.VIEW", Uri.parse("bazaar://details?id=com.hezardastan.wallet"));
            PackageManager packageManager = (PackageManager) holder.packageManager;
            String referrer;
            boolean appInstalled;
            // getPackageInfo throws NameNotFoundException when the package is absent, which serves
            // as the installed check.
            try {
                packageManager.getPackageInfo("com.farsitel.bazaar", 0);
                appInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                appInstalled = false;
            }
            // The package is pinned only when the app is installed and can resolve the intent, so
            // no other app handles the details link.
            if (appInstalled && storeIntent.resolveActivityInfo(packageManager, 0) != null) {
                storeIntent.setPackage("com.farsitel.bazaar");
            }
            else {
                boolean available = kotlinx.coroutines.u3515_2.だ(kotlinx.coroutines.u3515_2.ㅛ((Context) holder.context));
                // Clearing storeIntent means only the web intent, or null, reaches the
                // launch-or-fallback step below.
                storeIntent = null;
                if (!available) {
                    // When the check fails, the fallback URL opens directly and the method
                    // returns, skipping the button swap and fallback().
                    referrer = (String) holder.fallbackUrl;
                    ((SyncState) backend).parent.launch(new Intent("android.intent.action.VIEW", Uri.parse(referrer)));
                    return;
                }
                Intent webIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse("https://cafebazaar.ir/app/com.hezardastaan.wallet"));
                // The web intent is kept only if some activity can handle it; otherwise storeIntent
                // stays null and fallback() runs.
                if (webIntent.resolveActivityInfo(packageManager, 0) != null) {
                    storeIntent = webIntent;
                }
            }
            if (storeIntent != null) {
                referrer = storeIntent.getPackage();
                // Checking for null is needed because the web intent never has a package set.
                if ((referrer != null) && (referrer.equals("cm.welrovan.pt"))) {
                    SyncState state = ((SyncState) backend);
                    state.binding.installButton.setVisibility(View.INVISIBLE);
                    state.binding.openButton.setVisibility(View.VISIBLE);
                }
                ((SyncState) backend).parent.launch(storeIntent);
            }
            else {
                ((SyncState) backend).parent.fallback();
            }
        }
    }
}
