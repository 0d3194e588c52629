/*
 * Every call is delegated to one CookieStore taken from a new CookieManager, so cookies are lost
 * when the instance goes away and are not shared with other stores.
 */
package app.util2;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * The cookies of the app's web requests, kept in memory only (the platform's own in-memory store).
 */
public final class MemoryCookieStore implements CookieStore {
    /**
     * The store comes from a fresh manager that has no cookie policy of its own.
     */
    private final CookieStore store = new CookieManager().getCookieStore();

    @Override
    public void add(final URI uri, final HttpCookie cookie) {
        // Storage, matching and expiry are left to the platform store.
        store.add(uri, cookie);
    }

    @Override
    public List<HttpCookie> get(final URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(final URI uri, final HttpCookie cookie) {
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        return store.removeAll();
    }
}
