/*
 * Holds the given Client in a final field typed as Provider.
 */
package wallet;

import http.Client;
import http.Provider;

public final class ClientHolder {
	public final Provider provider;

	public ClientHolder(Client client) {
		super();
		this.provider = client;
	}
}
