package cz.d1x.dxutils.buffer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Buffer which collects values for each key and flushes them by flush strategy
 *
 * @param <K> type of keys
 * @param <V> type of values
 */
public interface Buffer<K, V extends Bufferable> {

    /**
     * Puts values under key. If any of values invokes flush, this key is flushed once after put
     *
     * @param key    key
     * @param values values to put
     */
    void put(K key, V... values);

    /**
     * Puts values under key. If any of values invokes flush, this key is flushed once after put
     *
     * @param key    key
     * @param values values to put
     */
    void put(K key, Collection<V> values);

    /**
     * Returns current keys of buffer
     *
     * @return copy of keys
     */
    Set<K> keys();

    /**
     * Returns count of values for each key
     *
     * @return count of values for each key
     */
    Map<K, Integer> size();

    /**
     * If buffer holds no key
     *
     * @return true, if there is no key in buffer
     */
    boolean isClear();

    /**
     * Flushes all keys. Values are dropped only when their flush was successful
     *
     * @return true, if all flushes were successful, false if at least one key flush was unsuccessful
     */
    boolean flush();

    /**
     * Flushes given keys. Values are dropped only when their flush was successful
     *
     * @param keys keys to flush
     * @return true, if all flushes were successful, false if at least one key flush was unsuccessful
     */
    boolean flush(K... keys);

    /**
     * Removes all keys. Each key is flushed first and removed only when its flush was successful
     *
     * @return true, if all keys were removed, false if at least one key flush was unsuccessful
     */
    boolean clear();

    /**
     * Removes all keys without flush
     *
     * @return key/value pairs which were removed from buffer
     */
    Map<K, List<V>> clearWithoutFlush();

    /**
     * Removes given keys. Each key is flushed first and removed only when its flush was successful
     *
     * @param keys keys to remove
     * @return true, if all keys were removed, false if at least one key flush was unsuccessful
     */
    boolean remove(K... keys);

    /**
     * Removes given keys without flush
     *
     * @param keys keys to remove
     * @return key/value pairs which were removed from buffer
     */
    Map<K, List<V>> removeWithoutFlush(K... keys);
}
