package cz.d1x.dxutils.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Read/write lock which invokes actions under shared read lock or exclusive write lock.
 * Lock is reentrant, so holder of write lock can also acquire read lock.
 */
public class Lock {

    /**
     * Underlying lock
     */
    private final ReentrantReadWriteLock lock;

    /**
     * Constructs new lock
     *
     * @param fair true, if lock should be granted in order of requests
     */
    public Lock(boolean fair) {
        this.lock = new ReentrantReadWriteLock(fair);
    }

    /**
     * Invokes action under read lock. Lock is released even when action throws
     *
     * @param action action to invoke under lock
     */
    public void read(Runnable action) {
        this.read(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Invokes action under read lock and returns result. Lock is released even when action throws
     *
     * @param action action to invoke under lock
     * @param <T>    type of result
     * @return result of action
     */
    public <T> T read(Supplier<T> action) {
        return invoke(lock.readLock(), action);
    }

    /**
     * Invokes action under write lock. Lock is released even when action throws
     *
     * @param action action to invoke under lock
     */
    public void write(Runnable action) {
        this.write(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Invokes action under write lock and returns result. Lock is released even when action throws
     *
     * @param action action to invoke under lock
     * @param <T>    type of result
     * @return result of action
     */
    public <T> T write(Supplier<T> action) {
        return invoke(lock.writeLock(), action);
    }

    /**
     * Invokes action under given lock and releases it afterwards
     *
     * @param usedLock read or write part of lock
     * @param action   action to invoke under lock
     * @param <T>      type of result
     * @return result of action
     */
    private static <T> T invoke(java.util.concurrent.locks.Lock usedLock, Supplier<T> action) {
        usedLock.lock();
        try {
            return action.get();
        } finally {
            usedLock.unlock();
        }
    }
}
