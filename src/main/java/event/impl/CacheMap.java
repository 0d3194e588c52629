/*
 * Extends EntryMap with a public HashMap from each key to its Entry.
 */
package event.impl;

import java.util.HashMap;

public final class CacheMap<K, V> extends EntryMap<K, V> {

    public final HashMap<K, Entry<K, V>> entries = new HashMap<>();

}
