package lifecycle;

/**
 * A value that frees what it holds when lru.LruCache evicts it.
 */
public interface Releasable {
    void release();
}
