/*
 * Bundles the HTTP session, the wallet request and the sync callback into one object whose fields
 * are each set once, in the constructor.
 */
package wallet2;

import http.Client;
import http.Provider;

import requests.WalletRequest;

import sync.SyncCallback;

public final class SyncRequest {
    public final Provider session;
    public final WalletRequest request;
    public final SyncCallback callback;

    public SyncRequest(Client session, WalletRequest request, SyncCallback callback) {
        this.session = session;
        this.request = request;
        this.callback = callback;
    }
}
