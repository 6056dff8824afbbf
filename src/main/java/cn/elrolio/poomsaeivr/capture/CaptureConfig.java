package cn.elrolio.poomsaeivr.capture;

import java.util.Locale;

/** One complete set of capture settings; exposureNs <= 0 means automatic exposure. */
final class CaptureConfig {
    final int width;
    final int height;
    final int fps;
    final int exposureNs;
    final int iso;
    final boolean autoIso;
    final int bitrate;   // bits per second

    CaptureConfig(int width, int height, int fps, int exposureNs, int iso, boolean autoIso, int bitrate) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.exposureNs = exposureNs;
        this.iso = iso;
        this.autoIso = autoIso;
        this.bitrate = bitrate;
    }

    /** Same settings at another resolution. */
    CaptureConfig withResolution(int width, int height) {
        return new CaptureConfig(width, height, fps, exposureNs, iso, autoIso, bitrate);
    }

    /** Keys are /apply's query parameter names, so the object can be sent back as it is. */
    String json() {
        return String.format(Locale.US,
                "{\"width\":%d,\"height\":%d,\"fps\":%d,\"exposureNs\":%d,\"iso\":%d,\"autoIso\":%b,\"bitrate\":%d}",
                width, height, fps, exposureNs, iso, autoIso, bitrate);
    }
}
