package resources;

import android.content.Context;

/**
 * Looks up names through a Context, and getKey exposes this provider's key string.
 */
public interface ResourceProvider {
	/**
	 * @param context the context
	 * @param name the name to look up
	 * @return the value found
	 */
	String lookup(final Context context, final String name);


	/**
	 * @return the key
	 */
	String getKey();
}
