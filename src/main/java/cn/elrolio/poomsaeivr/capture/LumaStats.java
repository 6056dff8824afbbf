package cn.elrolio.poomsaeivr.capture;

/**
 * Accumulates a weighted mean of luma samples in LINEAR light (gamma 2.2).
 */
final class LumaStats {
    private static final float[] LINEAR = new float[256];

    static {
        for (int i = 0; i < 256; i++) LINEAR[i] = (float) Math.pow(i / 255.0, 2.2);
    }

    private double sum;
    private double weight;
    /** Weight of samples at/near full scale (>= 250). */
    private double clipped;

    /**
     * @param y luma value, clamped to [0,255]
     * @param x, yPos normalized position in [0,1]; the central region carries more weight.
     */
    void add(int y, double x, double yPos) {
        int v = y < 0 ? 0 : Math.min(y, 255);
        boolean center = x > 0.25 && x < 0.75 && yPos > 0.25 && yPos < 0.75;
        double w = center ? 2.0 : 1.0;
        sum += LINEAR[v] * w;
        weight += w;
        if (v >= 250) clipped += w;
    }

    /** Mean linear intensity in [0,1]. */
    double linear() { return weight == 0 ? 0 : sum / weight; }

    /** Highlight-clipping fraction in [0,1]. */
    double clippedFraction() { return weight == 0 ? 0 : clipped / weight; }
}
