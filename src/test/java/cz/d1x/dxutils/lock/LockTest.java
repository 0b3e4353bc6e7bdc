/*
 * Checks Lock under both fairness settings: reads share the lock, writes exclude readers, and a
 * throwing action leaves both locks free. The last test runs LockedValue's read and write
 * variants, with and without a return value, on a wrapped list.
 */
package cz.d1x.dxutils.lock;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class LockTest {

    @Test
    void readIsSharedAndWriteIsExclusive() throws Exception {
        for (boolean fair : new boolean[]{true, false}) {
            Lock lock = new Lock(fair);
            // Another reader gets in while a read lock is held
            assertEquals("shared", lock.read(() -> CompletableFuture.supplyAsync(() -> lock.read(() -> "shared")).join()));

            // A reader waits until the writer leaves
            Thread reader = new Thread(() -> lock.read(() -> { }));
            lock.write(() -> {
                reader.start();
                try {
                    // The reader still waits after 200 ms because the write lock is held; once
                    // write returns, it must finish within 5 seconds.
                    reader.join(200);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                assertTrue(reader.isAlive());
            });
            reader.join(5000);
            assertFalse(reader.isAlive());
        }
    }

    @Test
    void lockIsFreeAfterActionThrows() throws Exception {
        Lock lock = new Lock(false);
        // Both the write and the read action throw, so the lock must be released on the exception
        // path.
        assertThrows(IllegalStateException.class, () -> lock.write(() -> {
            throw new IllegalStateException();
        }));
        assertThrows(IllegalStateException.class, () -> lock.read(() -> {
            throw new IllegalStateException();
        }));
        // Another thread must get the write lock, so neither lock was kept
        assertTrue(CompletableFuture.supplyAsync(() -> lock.write(() -> true)).get(5, TimeUnit.SECONDS));
    }

    @Test
    void lockedValueIsReadAndChanged() {
        LockedValue<List<String>> locked = new LockedValue<>(new Lock(true), new ArrayList<>());
        // Both write forms change the same list, so the read that follows sees "a" then "b".
        locked.write(v -> v.add("a"));
        boolean added = locked.writeWithReturn(v -> v.add("b"));
        int size = locked.readWithReturn(List::size);
        assertTrue(added);
        assertEquals(2, size);
        List<String> seen = new ArrayList<>();
        locked.read(seen::addAll);
        assertEquals(List.of("a", "b"), seen);
    }
}
