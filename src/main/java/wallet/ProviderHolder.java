/*
 * Holds the given Client in a final field typed as Provider.
 */
package wallet;

import http.Client;
import http.Provider;

public final class ProviderHolder {

	public final Provider provider;

	public ProviderHolder(Client client) {
		super();
		provider = client;
	}
}
