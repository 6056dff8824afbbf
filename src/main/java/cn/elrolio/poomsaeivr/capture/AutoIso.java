/*
 * Steps ISO toward a target mean luma. After each change it ignores SETTLE samples, then averages
 * AVERAGE samples and turns the result into an exposure error in stops. It returns the new ISO, or
 * 0 when the ISO stays the same, and state() reports whether the ISO is pinned at "max" or "min".
 */
package cn.elrolio.poomsaeivr.capture;

final class AutoIso {
    private static final double LIMIT_STOPS = 0.40, DONE_STOPS = 0.12, WAKE_STOPS = 0.30, MAX_STEP_STOPS = 1.0, GAIN = 0.7;
    private static final double TARGET = 0.14;
    private static final int AVERAGE = 3, SETTLE = 4;
    private final int min, max;
    private volatile int iso;
    private volatile String state = "on";
    private boolean settled;
    private int skip = SETTLE, samples;
    private double sum, clippedSum;

    AutoIso(int min, int max, int initial) { this.min = Math.max(1, min); this.max = Math.max(this.min, max); iso = clamp(initial); }
    int iso() { return iso; }
    String state() { return state; }

    int onSample(double meanLuma, double clippedRatio) {
        if (skip > 0) { skip--; return 0; }
        sum += meanLuma; clippedSum += clippedRatio; samples++;
        if (samples < AVERAGE) return 0;
        double mean = Math.max(0.0005, sum / samples);
        // Only clipping above 5% counts; it is doubled and capped at 0.40, so an average of 0.15
        // gives 0.2 and lowers the target to 0.14*0.8 = 0.112.
        double clipped = Math.min(LIMIT_STOPS, Math.max(0, clippedSum / samples - 0.05) * 2.0);
        double ev = Math.log((TARGET * (1 - clipped)) / mean) / Math.log(2);
        state = iso >= max && ev > LIMIT_STOPS ? "max" : iso <= min && ev < -LIMIT_STOPS ? "min" : "on";
        sum = clippedSum = 0; samples = 0;
        // This is hysteresis: reaching settled needs an error under 0.12 stops, but once settled
        // it takes 0.30 stops to move again.
        if (Math.abs(ev) < (settled ? WAKE_STOPS : DONE_STOPS)) { settled = true; return 0; }
        double bounded = Math.max(-MAX_STEP_STOPS, Math.min(MAX_STEP_STOPS, ev * GAIN));
        // For example, iso 200 with ev 2 gives ev*GAIN = 1.4, capped at 1.0 stop, so the next ISO
        // is 400.
        int next = clamp((int) Math.round(iso * Math.pow(2, bounded)));
        if (next == iso) { settled = true; return 0; }
        settled = false; iso = next; skip = SETTLE; return next;
    }

    private int clamp(int value) { return Math.max(min, Math.min(max, value)); }
}
