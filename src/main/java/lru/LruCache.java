/*
 * Map that keeps at most seven entries in access order, evicting the least recently used one and
 * first releasing it when its value is Releasable.
 */
package lru;

import java.util.LinkedHashMap;
import java.util.Map;

import lifecycle.Releasable;

public final class LruCache<K, V> extends LinkedHashMap<K, V> {
	private final int MAX_SIZE;

	public LruCache() {
		// Room for the seven entries at a 0.75 load factor, kept in access order
		super((int)Math.ceil(7 / 0.75f) + 1, 0.75f, true);
		this.MAX_SIZE = 7;
	}


	@Override
	public final boolean removeEldestEntry(Map.Entry eldest) {
		// Runs after each insert, so when the eighth entry arrives the eldest value is released
		// before the map drops it; lookups also count as use because of access order.
		if (MAX_SIZE < size() && eldest.getValue() instanceof Releasable) {
			((Releasable)eldest.getValue()).release();
		}
		return MAX_SIZE < size();
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<K, V> entry : entrySet()) {
			builder.append(String.format("%s:%s ", entry.getKey(), entry.getValue()));
		}
		return builder.toString();
	}
}
