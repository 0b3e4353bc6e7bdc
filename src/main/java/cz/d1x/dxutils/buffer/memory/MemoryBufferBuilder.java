package cz.d1x.dxutils.buffer.memory;

import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.KeyFlushStrategy;

/**
 * Builder for {@link MemoryBuffer}
 *
 * @param <K> type of buffer keys
 * @param <V> type of buffer values
 */
public class MemoryBufferBuilder <K, V extends Bufferable> {

    /**
     * Flush strategy to invoke
     */
    private final KeyFlushStrategy<K, V> flushStrategy;

    /**
     * If for whole flush should be key locked. Default is true
     */
    private boolean flushLocksKey = true;

    /**
     * Optional name of buffer. Default is null
     */
    private String name = null;

    /**
     * The strategy is the only required setting. flushLocksKey defaults to true and name to null.
     */
    public MemoryBufferBuilder(KeyFlushStrategy<K, V> flushStrategy) {
        this.flushStrategy = flushStrategy;
    }

    /**
     * If value should be locked for whole flush (for creating copy of values and for operation on returned values itself). Default is true
     *
     * @param flushLocksKey new value
     * @return instance of builder
     */
    public MemoryBufferBuilder<K, V> withFlushLocksKey(boolean flushLocksKey) {
        // With false, the strategy runs without the key lock, and failed values are returned ahead
        // of newer ones.
        this.flushLocksKey = flushLocksKey;
        return this;
    }

    /**
     * Optional name to identify buffer
     *
     * @param name new value
     * @return instance of builder
     */
    public MemoryBufferBuilder<K, V> withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Builds memory buffer
     *
     * @return builded buffer
     */
    public MemoryBuffer<K, V> build() {
        // The buffer copies the settings when it is built, so later builder changes do not affect
        // buffers already built.
        return new MemoryBuffer<>(this);
    }


    public KeyFlushStrategy<K, V> getFlushStrategy() {
        return flushStrategy;
    }

    public boolean isFlushLocksKey() {
        return flushLocksKey;
    }

    public String getName() {
        return name;
    }
}
