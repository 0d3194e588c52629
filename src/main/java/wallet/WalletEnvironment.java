/*
 * Groups the Android context, both client holders, the base URL, a label and Helper settings in
 * final fields set once by the constructor.
 */
package wallet;

import android.content.Context;

import app.util.Helper;

public final class WalletEnvironment {
	public final Context context;
	public final ClientHolder holder;
	public final ProviderHolder client;
	public final String baseUrl;
	public final String label;
	public final Helper settings;

	public WalletEnvironment(Context context, ClientHolder holder, ProviderHolder client, String baseUrl, String label, Helper settings) {
		super();
		this.context = context;
		this.holder = holder;
		this.client = client;
		this.baseUrl = baseUrl;
		this.label = label;
		this.settings = settings;
	}
}
