package cn.elrolio.poomsaeivr.capture;

/**
 * Maps jittery raw frame timestamps onto an even grid at the nominal frame rate.
 *
 * Each output advances by a whole number of intervals and is then corrected a small fraction
 * (GAIN) toward the real timestamp, so output spacing stays regular while staying locked to the
 * source over time. A timestamp that deviates by more than two intervals from the predicted slot
 * re-anchors the grid instead.
 *
 * Operates on nanosecond timestamps.
 */
final class FrameGrid {
    /** Returned by {@link #next} for a frame whose timestamp repeats the previous one. */
    static final long DUPLICATE = -1L;

    /** Fraction of the residual (real minus predicted) absorbed per frame. */
    private static final double GAIN = 0.02;
    private final double intervalNs;
    private double out = -1;
    private long lastTs = -1;

    FrameGrid(int fps) { intervalNs = 1e9 / Math.max(1, fps); }

    /**
     * Returns the output timestamp (ns) for a raw frame timestamp t, a {@link #DUPLICATE} sentinel
     * for a timestamp repeat, or t unchanged for non-positive t (no timestamp).
     */
    long next(long t) {
        if (t <= 0) return t;
        if (t == lastTs) return DUPLICATE;
        lastTs = t;
        if (out < 0) { out = t; return t; }  // first frame anchors the grid
        double gapIntervals = (t - out) / intervalNs;
        long steps = Math.max(1, Math.round(gapIntervals));
        double raw = out + steps * intervalNs;
        double resid = t - raw;
        if (Math.abs(resid) > 2 * intervalNs) {
            // Large deviation: re-anchor at least one interval past the last output so timestamps
            // never go backwards.
            out = Math.max(t, out + intervalNs);
        } else {
            out = raw + GAIN * resid;  // small correction toward the real timestamp
        }
        return Math.round(out);
    }
}
