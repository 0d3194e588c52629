/*
 * Registers a STORE provider for the imap protocol that names BaseStore as its implementation.
 */
package app.mail;

import javax.mail.Provider;

import util.DefaultProvider;

@DefaultProvider
public final class ImapProvider extends Provider {
	public ImapProvider() {
		super(Provider.Type.STORE, "imap", BaseStore.class.getName(), "Oracle", null);
	}
}
