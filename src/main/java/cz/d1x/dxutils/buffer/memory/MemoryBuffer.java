package cz.d1x.dxutils.buffer.memory;

import cz.d1x.dxutils.buffer.Buffer;
import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.KeyFlushStrategy;
import cz.d1x.dxutils.lock.Lock;
import cz.d1x.dxutils.lock.LockedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In memory buffer for storing data.
 *
 * @param <K> type of keys
 * @param <V> type of values
 */
public class MemoryBuffer<K, V extends Bufferable> implements Buffer<K, V> {

    /**
     * Map of data for each keys. Values for each data key could be modified based on buffer key
     */
    private final Map<K, LockedValue<List<V>>> dataMap = new HashMap<>();

    /**
     * Lock used for data map
     */
    private final Lock dataMapLock = new Lock(true);

    /**
     * Flush strategy which should be actively invoked
     */
    private final KeyFlushStrategy<K, V> flushStrategy;

    /**
     * If value should be locked for whole flush (for creating copy of values and for operation on returned values itself). Default is true
     */
    private final boolean flushLocksKey;

    /**
     * Optional name to identify this buffer
     */
    private final String name;

    /**
     * Constructs new memory buffer. For construction use {@link MemoryBufferBuilder#build()}
     *
     * @param builder builder with initial parameters
     */
    protected MemoryBuffer(MemoryBufferBuilder<K, V> builder) {
        this.flushStrategy = builder.getFlushStrategy();
        this.flushLocksKey = builder.isFlushLocksKey();
        this.name = builder.getName();
    }

    @Override
    public void put(K key, V... values) {
        this.put(key, Arrays.asList(values));
    }

    @Override
    public void put(K key, Collection<V> values) {
        // The append runs in the same map lock section as the lookup, so remove or clear cannot
        // drop the key in between and lose the values. The write lock is taken only for an absent
        // key. dataOf makes threads racing on a new key share one list, so no put
        // overwrites another's list.
        LockedValue<List<V>> data = dataMapLock.read(() -> {
            var present = dataMap.get(key);
            if (present != null) {
                present.write(v -> v.addAll(values));
            }
            return present;
        });
        if (data == null) { //Could be absent, add them
            dataMapLock.write(() -> this.dataOf(key).write(v -> v.addAll(values)));
        }

        // Flush runs after the values are stored, so the value that asked for it is included.
        // Several such values in one call still cause one flush.
        if (values.stream().anyMatch(Bufferable::invokesFlush)) {
            this.flush(key); //Invoke just this key, because there is not reference to ones submitted in this call (except for key itself), so flushing all values does not make sense
        }
    }

    @Override
    public Set<K> keys() {
        return dataMapLock.read(() -> new HashSet<>(dataMap.keySet()));
    }

    @Override
    public Map<K, Integer> size() {
        // Each size is read under its own key lock, so values put during iteration may or may not
        // be counted.
        Map<K, Integer> sizes = new HashMap<>();
        dataMapLock.read(() -> {
            dataMap.keySet().forEach(key -> {
                LockedValue<List<V>> data = dataMap.get(key);
                int size = data.readWithReturn(List::size);
                sizes.put(key, size);
            });
        });
        return sizes;
    }

    @Override
    public boolean isClear() {
        // Flushing empties a list but keeps its key, so this is true only after remove or clear.
        return dataMapLock.read(dataMap::isEmpty);
    }

    @Override
    public boolean flush() {
        // Null means all keys, as resolved in resolveKeys.
        return this.flushKeys(null);
    }

    @Override
    public boolean flush(K... keys) {
        return this.flushKeys(Arrays.asList(keys));
    }

    @Override
    public boolean clear() {
        return this.removeKeys( null);
    }

    @Override
    public Map<K, List<V>> clearWithoutFlush() {
        return this.removeKeysWithoutFlush(null);
    }

    @Override
    public boolean remove(K... keys) {
        return this.removeKeys(Arrays.asList(keys));
    }

    @Override
    public Map<K, List<V>> removeWithoutFlush(K... keys) {
        return this.removeKeysWithoutFlush(Arrays.asList(keys));
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }

    /**
     * Invokes flushing of buffer
     *
     * @param keys keys to flush, null for flush of all buffer keys
     * @return true, if alll flushes were successful, false if at least one key flush was unsuccessful
     */
    private boolean flushKeys(Collection<K> keys) {
        // The flag must be a mutable holder because the lambda below can only capture effectively
        // final locals.
        AtomicBoolean allFlushesOk = new AtomicBoolean(true);

        //Copy keys for lock
        //In case of null, we flush all keys. Convert them to set because we need this to persist and also run flush
        var keysToFlush = dataMapLock.read(() -> new HashSet<>(this.resolveKeys(keys)));

        keysToFlush.forEach(key -> {
            // The map lock is released before flushData, so the strategy never runs under it. A
            // key removed meanwhile yields null and is skipped.
            var data = dataMapLock.read(() -> dataMap.get(key));
            if (data != null) {
                boolean flushSuccessful = flushData(key, data);
                if (!flushSuccessful) {
                    allFlushesOk.set(false);
                }
            }
        });

        return allFlushesOk.get();
    }

    /**
     * Invokes removing of values. Before remove, there is automatically invoked flush
     *
     * @param keys keys to remove, null for remove of all buffer keys
     * @return true, if flush was succesfull or false if flush was not successful (and for this reason, there are keys inretained)
     */
    private boolean removeKeys(Collection<K> keys) {
        AtomicBoolean allRemovesOk = new AtomicBoolean(true);

        // A key is removed only after its own flush succeeds, inside this one write section. Keys
        // that fail keep their values and make the result false.
        dataMapLock.write(() -> {
            //Copy keys, because they are removed from the map during iteration
            var keysToRemove = new ArrayList<>(this.resolveKeys(keys));

            keysToRemove.forEach(key -> {
                var remainingData = dataMap.get(key);
                if (remainingData != null) {
                    boolean flushSuccessful = this.flushData(key, remainingData);
                    if (flushSuccessful) {
                        dataMap.remove(key);
                    } else {
                        allRemovesOk.set(false);
                    }
                }
            });
        });

        return allRemovesOk.get();
    }

    /**
     * Invokes direct removing of values without before flush and returns keys together with values
     *
     * @param keys keys to remove, null for remove of all buffer keys
     * @return key/value pairs which were removed from buffer
     */
    private Map<K, List<V>> removeKeysWithoutFlush(Collection<K> keys) {
        // Each removed list is copied, so the caller gets lists that the buffer no longer holds.
        Map<K, List<V>> removedValues = new HashMap<>();

        dataMapLock.write(() -> {
            //Copy keys, because they are removed from the map during iteration
            var keysToRemove = new ArrayList<>(this.resolveKeys(keys));

            keysToRemove.forEach(key -> {
                var removedData = dataMap.remove(key);
                if (removedData != null) {
                    removedValues.put(key, removedData.readWithReturn(v -> new ArrayList<>(v)));
                }
            });
        });

        return removedValues;
    }

    /**
     * Flushes data for one key
     *
     * @param key  key
     * @param data data associated with this key
     * @return true, if flush was successful, false if flush was not successful
     */
    private boolean flushData(K key, LockedValue<List<V>> data) {
        // An empty list counts as success without calling the strategy, so a key with nothing
        // pending never fails a flush.
        if (data.readWithReturn(List::isEmpty)) { //Not useful to invoke flush with no data
            return true;
        }

        if (flushLocksKey) {
            // The strategy gets a copy while the key's write lock is held, so puts to this key
            // wait. The list is cleared only on success; on failure it is left exactly as before.
            return data.writeWithReturn(v -> {
                List<V> valuesCopy = new ArrayList<>(v);
                boolean flushedWithCopy = flushStrategy.flushKey(key, valuesCopy);
                if (flushedWithCopy) {
                    v.clear();
                }
                return flushedWithCopy;
            });
        } else {
            // Values are taken out before the call, so puts during the flush go into the emptied
            // list.
            List<V> valuesToFlush = this.copyValuesAndClear(data); //Flush itself runs without lock
            boolean flushed = false;
            // The finally block also covers an exception from the strategy, so values are put back
            // before it propagates.
            try {
                flushed = flushStrategy.flushKey(key, valuesToFlush);
            } finally {
                if (!flushed) { //Values were not flushed successfully, we need to return them back
                    this.returnValues(key, valuesToFlush);
                }
            }

            return flushed;
        }
    }

    /**
     * Resolves param keys. Should be sure that called from lock
     *
     * @param keysParam keys passed as param
     * @return keys to work with (if keysParam is null, return all current keys)
     */
    private Collection<K> resolveKeys(Collection<K> keysParam) {
        if (keysParam == null) {
            // This is the live key set. Callers copy it under the map lock because removeKeys
            // removes keys while iterating.
            return dataMap.keySet(); //Should be already copied in caller
        } else {
            return keysParam;
        }
    }

    /**
     * Returns data of key, adding empty data for an absent key. Should be sure that called from write lock
     *
     * @param key key
     * @return data associated with this key
     */
    private LockedValue<List<V>> dataOf(K key) {
        return dataMap.computeIfAbsent(key, k -> new LockedValue<>(new Lock(true), new ArrayList<>()));
    }

    /**
     * Copies values to flush and clear buffer under lock
     *
     * @param data data with value for flush
     * @return copy of values
     */
    private List<V> copyValuesAndClear(LockedValue<List<V>> data) {
        return data.writeWithReturn(v -> {
            List<V> valuesCopy = new ArrayList<>(v);
            v.clear();
            return valuesCopy;
        });
    }

    /**
     * Invokes return of values, when flushing went wrong
     *
     * @param key    key where values should be returned
     * @param values values to return
     */
    private void returnValues(K key, List<V> values) {
        // The map write lock lets a key removed during the flush be added again, so the failed
        // values are not lost, and the key's own write lock guards the rewrite.
        dataMapLock.write(() -> {
            var actualData = this.dataOf(key);
            actualData.write(v -> {
                // The failed values go back ahead of those put during the flush. For example,
                // failed [a, b] plus new [c] gives [a, b, c].
                List<V> actualValues = new ArrayList<>(v);
                v.clear();

                //First old values, then new ones
                v.addAll(values);
                v.addAll(actualValues);
            });
        });
    }

}
