/*
 * Store subclass whose synchronized close first calls checkConnected under the same lock.
 * ImapProvider names this class for plain imap.
 */
package app.mail;

import javax.mail.MessagingException;
import javax.mail.u34da_2;

public class BaseStore extends u34da_2 {
	@Override
	public final synchronized void close() throws MessagingException {
		checkConnected();
		throw null;
	}

	@Override
	public final void finalize() throws Throwable {
		throw null;
	}

	public final synchronized void checkConnected() {
		if (!ⲭ()) {
			throw null;
		}
		throw null;
	}
}
