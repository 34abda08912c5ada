package com.lordazo.app;

/** Accepts a second tap 80 to 1300 ms after the first one as a confirmed double tap. */
public final class PocketGate {
    private long first = -1L;

    /**
     * A tap outside 80 to 1300 ms becomes the new first tap. A success clears it, so a third tap
     * starts over.
     */
    public boolean tap(long nowMillis) {
        if (first >= 0L && nowMillis - first >= 80L && nowMillis - first <= 1300L) {
            first = -1L;
            return true;
        }
        first = nowMillis;
        return false;
    }

    public void reset() { first = -1L; }
}
