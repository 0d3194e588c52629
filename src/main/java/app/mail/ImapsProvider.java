/*
 * Registers a STORE provider for the imaps protocol that names ImapStore as its implementation.
 */
package app.mail;

import javax.mail.Provider;

import util.DefaultProvider;

@DefaultProvider
public final class ImapsProvider extends Provider {
	public ImapsProvider() {
		super(Provider.Type.STORE, "imaps", ImapStore.class.getName(), "Oracle", null);
	}
}
