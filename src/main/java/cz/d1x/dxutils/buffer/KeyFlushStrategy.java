package cz.d1x.dxutils.buffer;

import java.util.List;

/**
 * Strategy which flushes buffered values of one key. Implemented by user of buffer
 *
 * @param <K> type of keys
 * @param <V> type of values
 */
@FunctionalInterface
public interface KeyFlushStrategy<K, V> {

    /**
     * Flushes values of given key
     *
     * @param key    key of values
     * @param values values to flush
     * @return true, if values were flushed (buffer drops them), false if they should stay in buffer
     */
    boolean flushKey(K key, List<V> values);
}
