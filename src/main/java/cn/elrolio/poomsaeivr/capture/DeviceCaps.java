package cn.elrolio.poomsaeivr.capture;

/** Camera capability snapshot. Missing values fall back to defaults. */
final class DeviceCaps {
    final String aperture;            // e.g. f/1.8
    final int maxFps;
    final boolean supportsManualSensor; // exposure/ISO manual adjustment
    final long maxBitrateBps;
    final String sizesJson;    // JSON array of supported sizes

    final String description;   // camera key parameters, free text

    DeviceCaps(String aperture, int maxFps, boolean manualSensor, long maxBitrateBps,
               String sizesJson, String description) {
        this.aperture = aperture == null ? "--" : aperture;
        this.maxFps = maxFps <= 0 ? 30 : maxFps;
        this.supportsManualSensor = manualSensor;
        this.maxBitrateBps = maxBitrateBps;
        this.sizesJson = sizesJson == null ? "[]" : sizesJson;
        this.description = description == null ? "" : description;
    }
}
