package cz.d1x.dxutils.buffer;

/**
 * Value which can be stored in {@link Buffer}
 */
public interface Bufferable {

    /**
     * If putting this value should invoke flush of its key immediately (this value included)
     *
     * @return true, if key of this value should be flushed right after put
     */
    boolean invokesFlush();
}
