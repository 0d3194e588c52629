/*
 * Looks up the device's advertising ID on a background thread. Back on the main thread, it records
 * a server timestamp in Firebase Realtime Database under sn/<adId>/<key>, where key is the first
 * task argument. The write happens only when that node has no value yet, so the first run for an
 * ID and key pair fixes the time and later runs leave it. A missing ID or key stops the flow with
 * a debug log.
 */
package app.util2;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.talrobex.mijiabt.App;

import app.ble.AppLog;

public class AdvertisingIdTask extends AsyncTask<String, Object, String> {

    public final static int DEFAULT_VALUE = 0;

    public String key;
    public FirebaseDatabase db;

    @Override
    public final String doInBackground(final String... params) {
        // An empty argument list leaves key null, which onPostExecute treats as no key, so the
        // database step is skipped.
        key = (params.length > 0)? params[0] : null;
        db = FirebaseDatabase.getInstance();
        String adId;
        try {
            final Context context = App.getApp().getApplicationContext();
            try {
                // getAdvertisingIdInfo blocks while it talks to Google Play services, so it runs
                // here off the main thread; any exception it throws is logged and leaves the ID
                // null.
                final AdvertisingIdClient.Info adInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(context);
                adId = adInfo.getId();
            } catch (final Exception e) {
                AppLog.error(context.getClass().getSimpleName(), "", e);
                adId = null;
            }
        } catch (final Exception e) {
            // A failure before the lookup, such as getting the application context, also ends in a
            // null ID, but nothing is logged.
            adId = null;
        }
        return adId;
    }
    @Override
    public void onPostExecute(final String adId) {
        // Null and empty IDs both take this branch, so a failed lookup never reaches the database.
        if (TextUtils.isEmpty(adId)) {
            AppLog.debug("\u2cad", "error");
        } else if (TextUtils.isEmpty(key)) {
            AppLog.debug("\u2cad", "noParam");
        } else {
            final DatabaseReference mainRef = db
                    .getReference()
                    .child("sn")
                    .child(adId);
            final DatabaseReference linkRef = mainRef.child(key);
                    linkRef
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public final void onDataChange(final DataSnapshot snapshot) {
                                    AppLog.debug("\u2cad", "AdIdTask: " + snapshot);
                                    // Store a server timestamp only if the key has no value yet
                                    if (!snapshot.exists()) {
                                        // ServerValue.TIMESTAMP is a placeholder that the server
                                        // replaces with its own clock time on write, so the stored
                                        // value does not depend on the device clock.
                                        mainRef
                                                .child(key)
                                                .setValue(ServerValue.TIMESTAMP);
                                    }
                                }

                                @Override
                                public final void onCancelled(DatabaseError error) {
                                    AppLog.error("\u2cad", "AdIdTask: " + error, null);
                                }
                            });
            super.onPostExecute(adId);
        }
    }
}
