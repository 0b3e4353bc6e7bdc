package cz.d1x.dxutils.lock;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Container for value locked by lock
 *
 * @param <V> type of value
 */
public class LockedValue<V> {

    private final Lock lock;

    /**
     * Only the reference is final. The value itself stays mutable and is guarded only while an
     * action passed to these methods runs.
     */
    private final V value;

    public LockedValue(Lock lock, V value) {
        this.lock = lock;
        this.value = value;
    }

    /**
     * Invokes action for value under read lock
     *
     * @param action action to invoke under lock
     */
    public void read(Consumer<V> action) {
        lock.read(() -> action.accept(value));
    }

    /**
     * Invokes action for value under write lock
     *
     * @param action action to invoke under lock
     */
    public void write(Consumer<V> action) {
        lock.write(() -> action.accept(value));
    }

    /**
     * Invokes action for value under read lock and returns result
     *
     * @param action action to invoke under lock
     */
    public <R> R readWithReturn(Function<V, R> action) {
        return lock.read(() -> action.apply(value));
    }

    /**
     * Invokes action for value under write lock and returns result
     *
     * @param action action to invoke under lock
     */
    public <R> R writeWithReturn(Function<V, R> action) {
        // The result is computed under the write lock but returned after the lock is left.
        return lock.write(() -> action.apply(value));
    }

}
