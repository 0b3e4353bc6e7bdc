/*
 * Tests the in-memory buffer made by MemoryBufferBuilder against the Buffer contract, mostly
 * through a strategy that records each flush as "key=[texts]" in the shared flushed list. Each
 * test builds a fresh buffer, puts values, then checks the recorded flushes together with size(),
 * keys() and the results of flush, remove and clear. The failed-flush case runs with flushLocksKey
 * both on and off, and one test races put against removeWithoutFlush to check that no value is
 * lost.
 */
package cz.d1x.dxutils.buffer.memory;

import cz.d1x.dxutils.buffer.Bufferable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class MemoryBufferTest {

    /**
     * The invokesFlush record component's accessor implements Bufferable.invokesFlush, so a Value
     * built with true makes its key flush right after put.
     */
    record Value(String text, boolean invokesFlush) implements Bufferable {
    }

    /**
     * Plain value that never triggers a flush by itself.
     */
    static Value value(String text) {
        return new Value(text, false);
    }

    /**
     * Flushes recorded here, each as key=values
     */
    private final List<String> flushed = new ArrayList<>();

    private MemoryBuffer<String, Value> recordingBuffer() {
        // The strategy returns the result of ArrayList.add, which is true, so every flush through
        // this buffer succeeds and its values are dropped.
        return new MemoryBufferBuilder<String, Value>((key, values) -> flushed.add(key + "=" + values.stream().map(Value::text).toList())).build();
    }

    @Test
    void builderSetsNameAndStrategy() {
        MemoryBuffer<String, Value> buffer = new MemoryBufferBuilder<String, Value>((key, values) -> flushed.add(key))
                .withFlushLocksKey(false).withName("orders").build();
        assertEquals("orders", buffer.toString());
        buffer.put("k", value("a"));
        assertTrue(buffer.flush());
        assertEquals(List.of("k"), flushed);
        assertNotNull(recordingBuffer().toString());
    }

    @Test
    void putFlushesKeyOncePerCallWhenValueInvokesFlush() {
        MemoryBuffer<String, Value> buffer = recordingBuffer();
        buffer.put("k", value("a"));
        buffer.put("other", List.of(value("x")));
        // Both values invoke flush, yet only one flush is recorded, holding the earlier "a" as
        // well; "other" is not flushed and keeps its value, while "k" stays as a key with count 0.
        buffer.put("k", List.of(new Value("b", true), new Value("c", true)));
        assertEquals(List.of("k=[a, b, c]"), flushed);
        assertEquals(Map.of("k", 0, "other", 1), buffer.size());
    }

    @Test
    void putDuringRemoveLosesNoValue() throws InterruptedException {
        MemoryBuffer<String, Value> buffer = recordingBuffer();
        int puts = 100_000;
        List<Value> removed = new ArrayList<>();
        Thread putter = new Thread(() -> {
            for (int i = 0; i < puts; i++) {
                buffer.put("k", value("v"));
            }
        });
        putter.start();
        // Only this thread touches removed; each pass takes whatever the putter has added so far.
        while (putter.isAlive()) {
            buffer.removeWithoutFlush("k").values().forEach(removed::addAll);
        }
        putter.join();
        // Values put after the last removal pass are collected here, so the total must be exactly
        // 100000 if no put was lost.
        buffer.clearWithoutFlush().values().forEach(removed::addAll);
        assertEquals(puts, removed.size());
    }

    @Test
    void keysSizeAndIsClear() {
        MemoryBuffer<String, Value> buffer = recordingBuffer();
        assertTrue(buffer.isClear());
        buffer.put("a", value("1"), value("2"));
        buffer.put("b", value("3"));
        assertEquals(Set.of("a", "b"), buffer.keys());
        assertEquals(Map.of("a", 2, "b", 1), buffer.size());
        assertFalse(buffer.isClear());
    }

    @Test
    void flushGivesPendingValuesToStrategy() {
        MemoryBuffer<String, Value> buffer = recordingBuffer();
        buffer.put("a", value("1"));
        buffer.put("b", value("2"));
        assertTrue(buffer.flush("a"));
        assertEquals(List.of("a=[1]"), flushed);
        assertTrue(buffer.flush());
        assertEquals(List.of("a=[1]", "b=[2]"), flushed);
        // Flushed keys are not removed and report a count of 0.
        assertEquals(Map.of("a", 0, "b", 0), buffer.size());
    }

    @Test
    void removeAndClearFlushFirst() {
        MemoryBuffer<String, Value> buffer = recordingBuffer();
        buffer.put("a", value("1"));
        buffer.put("b", value("2"));
        assertTrue(buffer.remove("a"));
        assertEquals(Set.of("b"), buffer.keys());
        assertTrue(buffer.clear());
        assertTrue(buffer.isClear());
        assertEquals(List.of("a=[1]", "b=[2]"), flushed);
    }

    @Test
    void removeAndClearWithoutFlushReturnValues() {
        MemoryBuffer<String, Value> buffer = recordingBuffer();
        Value one = value("1"), two = value("2");
        buffer.put("a", one);
        buffer.put("b", two);
        assertEquals(Map.of("a", List.of(one)), buffer.removeWithoutFlush("a", "missing"));
        assertEquals(Map.of("b", List.of(two)), buffer.clearWithoutFlush());
        assertTrue(buffer.isClear());
        assertTrue(flushed.isEmpty());
    }

    @Test
    void failedFlushKeepsValues() {
        for (boolean flushLocksKey : new boolean[]{true, false}) {
            // The strategy fails only for "bad", so "good" is emptied by flush, dropped by remove,
            // and "bad" keeps both values through flush, remove and clear.
            MemoryBuffer<String, Value> buffer = new MemoryBufferBuilder<String, Value>((key, values) -> !key.equals("bad"))
                    .withFlushLocksKey(flushLocksKey).build();
            buffer.put("bad", value("1"), value("2"));
            buffer.put("good", value("3"));
            assertFalse(buffer.flush());
            assertFalse(buffer.flush("bad"));
            assertEquals(Map.of("bad", 2, "good", 0), buffer.size());
            assertFalse(buffer.remove("bad", "good"));
            assertEquals(Set.of("bad"), buffer.keys());
            assertFalse(buffer.clear());
            assertEquals(Map.of("bad", 2), buffer.size());
        }
    }

    @Test
    void throwingFlushWithoutKeyLockReturnsValuesAheadOfNewOnes() {
        Value a = value("a"), b = value("b"), c = value("c");
        // A one-element array lets the strategy lambda refer to the buffer it is passed to during
        // construction.
        MemoryBuffer<String, Value>[] buffer = new MemoryBuffer[1];
        buffer[0] = new MemoryBufferBuilder<String, Value>((key, values) -> {
            assertEquals(0, buffer[0].size().get(key)); // Values were taken out, because the key is not locked
            buffer[0].put(key, c);
            throw new IllegalStateException("flush failed");
        }).withFlushLocksKey(false).build();
        buffer[0].put("k", a, b);
        // The exception from the strategy leaves flush, and the taken values a and b return ahead
        // of c, which was put during the flush.
        assertEquals("flush failed", assertThrows(IllegalStateException.class, buffer[0]::flush).getMessage());
        assertEquals(Map.of("k", List.of(a, b, c)), buffer[0].clearWithoutFlush());

        // A key removed during a failed flush is added again with the failed values
        buffer[0] = new MemoryBufferBuilder<String, Value>((key, values) -> buffer[0].removeWithoutFlush(key).isEmpty())
                .withFlushLocksKey(false).build();
        buffer[0].put("k", a);
        // The strategy removes the key, gets a non-empty map and so returns false; the key comes
        // back holding the unflushed value a.
        assertFalse(buffer[0].flush());
        assertEquals(Map.of("k", List.of(a)), buffer[0].clearWithoutFlush());
    }
}
