/*
 * Holds one process-wide Volley request queue and an accept-all CookieManager installed as the
 * default CookieHandler, so requests sent through addRequest share the cookies kept in
 * cookieStore. The first getInstance call builds it with that caller's context, and later contexts
 * are ignored.
 */
package app.util2;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;


public final class NetworkManager {
    public static NetworkManager instance;

    public int requestId = 0;

    public final MemoryCookieStore cookieStore = new MemoryCookieStore();
    public final CookieManager cookieManager;

    public RequestQueue requestQueue;

    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null)
            synchronized (NetworkManager.class) {
                if (instance == null)
                    instance = new NetworkManager(context);
            }
        return instance;
    }

    public NetworkManager(Context appCtx) {
        cookieStore.removeAll();
        // The store and the manager are both emptied before the manager is installed, so each new
        // instance starts with no cookies.
        cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);
        cookieManager.getCookieStore().removeAll();
        CookieHandler.setDefault(cookieManager);

        if (requestQueue == null) {
            Volley.newRequestQueue(appCtx);
            // The queue is built on the application context so it does not keep an activity alive.
            requestQueue = Volley.newRequestQueue(appCtx.getApplicationContext());
        }
    }

    public final void addRequest(final Request<?> r) {
        // Each request gets a 10000 ms initial timeout with Volley's default retry count and
        // backoff, a rising sequence number and no response caching, replacing whatever the caller
        // set.
        r.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        r.setSequence(requestId++);
        r.setShouldCache(false);
        requestQueue.add(r);
    }
}
