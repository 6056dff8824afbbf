/*
 * Reads one camera's characteristics and the first AVC encoder's declared capabilities into a
 * snapshot, then answers which size and frame rate can be recorded. isRecordable requires both the
 * camera's size list and canEncode. canEncode falls back to a real MediaCodec configure probe
 * whose result is cached in a static map. resolveSize, fallbackSize, clampFps and fpsRange build
 * on these checks, and the remaining methods render JSON or text summaries. While
 * setEncoderActive(true) holds, uncached probes report success without creating a codec.
 */
package cn.elrolio.poomsaeivr.capture;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CameraCaps {
    /**
     * Keyed "WxH@fps" and shared by all instances; it is only touched inside the static
     * synchronized probeEncode, and entries are never removed.
     */
    private static final Map<String, Boolean> PROBE_CACHE = new HashMap<>();
    /** True while an encoder is live; probeEncode then reports success without configuring a new codec. */
    private static volatile boolean encoderActive;

    /**
     * streamSizes is the union of MediaCodec and SurfaceTexture output sizes, sorted largest area
     * first. maxFps is the highest AE upper bound, or 30 when no ranges are declared.
     */
    final int cameraId, sensorOrientation; final String aperture; final Range<Long> exposureRange; final Range<Integer> isoRange; final boolean supportsManualSensor; final List<Size> streamSizes, textureSizes; final List<Range<Integer>> fpsRanges; final int maxFps;
    private final List<Size> yuvSizes = new ArrayList<>();
    private MediaCodecInfo.VideoCapabilities avcCapabilities;
    long maxBitrateBps;
    /**
     * Both start at 2 and are raised in read to the encoder's alignments when these can be read.
     */
    private int widthAlignment = 2, heightAlignment = 2;
    private CameraCaps(int id, int orientation, String aperture, Range<Long> exposure, Range<Integer> iso, boolean manual, List<Size> sizes, List<Size> textures, List<Range<Integer>> fps) {
        cameraId = id; sensorOrientation = orientation; this.aperture = aperture; exposureRange = exposure; isoRange = iso; supportsManualSensor = manual; streamSizes = sizes; textureSizes = textures; fpsRanges = fps;
        // For example, ranges [15,30] and [30,60] give maxFps 60.
        int max = 0; for (Range<Integer> range : fps) if (range.getUpper() > max) max = range.getUpper(); maxFps = max > 0 ? max : 30;
    }

    /**
     * Returns the smallest YUV size between 160x90 and 1280x960 inclusive, or null when no YUV
     * size fits.
     */
    Size meterSize() {
        Size best = null;
        for (Size size : yuvSizes) if (size.getWidth() >= 160 && size.getHeight() >= 90 && size.getWidth() <= 1280 && size.getHeight() <= 960 && (best == null || (long) size.getWidth() * size.getHeight() < (long) best.getWidth() * best.getHeight())) best = size;
        return best;
    }

    /**
     * Missing characteristics fall back to defaults: orientation 0, aperture "--", empty size and
     * fps lists. The exposure and ISO ranges may stay null.
     */
    static CameraCaps read(CameraCharacteristics chars, String id) {
        Integer rawOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int orientation = rawOrientation == null ? 0 : rawOrientation;
        float[] apertures = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
        Range<Long> exposure = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        Range<Integer> iso = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        boolean manual = false; int[] caps = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        // A null capabilities array counts as empty, so manual stays false.
        for (int cap : caps != null ? caps : new int[0]) if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) manual = true;
        List<Size> sizes = new ArrayList<>(); List<Size> textures = new ArrayList<>();
        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            Size[] encoder = map.getOutputSizes(MediaCodec.class); if (encoder != null) Collections.addAll(sizes, encoder);
            // Every preview size goes into textures, but it is added to sizes only when no size
            // with the same dimensions is already there.
            Size[] preview = map.getOutputSizes(SurfaceTexture.class); if (preview != null) for (Size size : preview) { Collections.addAll(textures, size); if (!contains(sizes, size)) sizes.add(size); }
        }
        // Sorting by area descending makes streamSizes.get(0) the largest size, which resolveSize
        // uses as its last fallback.
        Collections.sort(sizes, new Comparator<Size>() { @Override public int compare(Size a, Size b) { return Long.compare((long) b.getWidth() * b.getHeight(), (long) a.getWidth() * a.getHeight()); } });
        String apertureText = apertures != null && apertures.length > 0 ? String.format(Locale.US, "f/%.1f", apertures[0]) : "--";
        List<Range<Integer>> fps = new ArrayList<>(); Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) Collections.addAll(fps, ranges);
        // parseId maps non-numeric ids to -1.
        CameraCaps result = new CameraCaps(parseId(id), orientation, apertureText, exposure, iso, manual, sizes, textures, fps);
        // yuvSizes is filled after construction because it is not a constructor parameter; it
        // feeds only meterSize.
        if (map != null) { Size[] output = map.getOutputSizes(ImageFormat.YUV_420_888); if (output != null) Collections.addAll(result.yuvSizes, output); }
        result.avcCapabilities = findAvcEncoder();
        if (result.avcCapabilities != null) {
            // Each capability is read in its own guard. A failure leaves maxBitrateBps at 0 or the
            // alignment at 2 without affecting the other reads.
            try { result.maxBitrateBps = result.avcCapabilities.getBitrateRange().getUpper(); } catch (Exception ignored) {}
            try { result.widthAlignment = Math.max(2, result.avcCapabilities.getWidthAlignment()); } catch (Exception ignored) {}
            try { result.heightAlignment = Math.max(2, result.avcCapabilities.getHeightAlignment()); } catch (Exception ignored) {}
        }
        return result;
    }

    private static boolean contains(List<Size> sizes, Size target) {
        for (Size size : sizes) if (size.getWidth() == target.getWidth() && size.getHeight() == target.getHeight()) return true;
        return false;
    }

    /**
     * Builds one JSON object per camera id. Any lens not reported as back is labelled "front", and
     * a missing array, focal length or aperture prints as 0. An exception stops the loop, and the
     * objects built so far are still returned.
     */
    static String listJson(CameraManager manager) {
        StringBuilder json = new StringBuilder("[");
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics chars = manager.getCameraCharacteristics(id);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                Integer rawOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
                int orientation = rawOrientation == null ? 0 : rawOrientation;
                Rect array = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                float[] focal = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                float[] aperture = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
                if (json.length() > 1) json.append(',');
                json.append(String.format(Locale.US, "{\"id\":\"%s\",\"facing\":\"%s\",\"orientation\":%d,\"array\":\"%dx%d\",\"focal\":%.2f,\"aperture\":%.1f}",
                        id, facing != null && facing == CameraCharacteristics.LENS_FACING_BACK ? "back" : "front",
                        orientation, array == null ? 0 : array.width(), array == null ? 0 : array.height(), focal == null || focal.length == 0 ? 0f : focal[0], aperture == null || aperture.length == 0 ? 0f : aperture[0]));
            }
        } catch (Exception ignored) {}
        return json.append(']').toString();
    }

    private static int parseId(String id) { try { return Integer.parseInt(id); } catch (Exception ignored) { return -1; } }
    /**
     * Returns the first encoder in REGULAR_CODECS that lists video/avc with video capabilities. A
     * null result, when there is none or listing fails, makes canEncode accept every size.
     */
    private static MediaCodecInfo.VideoCapabilities findAvcEncoder() {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) if ("video/avc".equalsIgnoreCase(type)) { MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities(); if (caps != null) return caps; }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Validate a requested frame rate against what the camera AE and encoder can actually do. */
    int clampFps(int width, int height, int requested) {
        // Requests of 30 or less always come back as 30, so 24 becomes 30. Higher rates are kept
        // only when the size is recordable at that rate and some AE range reaches it.
        if (requested <= 30) return 30;
        return isRecordable(width, height, requested) && aeSupports(requested) ? requested : 30;
    }

    /** True if some AE target range reaches {@code fps}, or no ranges are declared. */
    private boolean aeSupports(int fps) {
        // With no declared ranges the AE side does not limit the rate.
        if (fpsRanges.isEmpty()) return true;
        for (Range<Integer> range : fpsRanges) if (range.getUpper() >= fps) return true;
        return false;
    }

    /** Best AE range for {@code fps}: prefer the exact fixed (fps,fps) range, else the
     * narrowest range that reaches it, else the range reaching fastest. */
    Range<Integer> fpsRange(int fps) {
        // When no AE ranges are declared, a fixed range of the requested rate is synthesized.
        if (fpsRanges.isEmpty()) return new Range<>(fps, fps);
        for (Range<Integer> range : fpsRanges) if (range.getLower() == fps && range.getUpper() == fps) return range;
        Range<Integer> best = null;
        for (Range<Integer> range : fpsRanges) {
            // For example, with [15,60] and [30,60] and a request for 60, the narrower [30,60]
            // wins.
            if (range.getUpper() < fps) continue;
            if (best == null || range.getUpper() - range.getLower() < best.getUpper() - best.getLower()) best = range;
        }
        if (best != null) return best;
        // When nothing reaches fps, the first range with the highest upper bound wins; for 60 with
        // [15,30] and [30,30] that is [15,30].
        for (Range<Integer> range : fpsRanges) if (best == null || range.getUpper() > best.getUpper()) best = range;
        return best != null ? best : new Range<>(fps, fps);
    }

    /**
     * Picks the largest stream size that is strictly smaller in area than selected, at least 720
     * high and within 0.02 of its aspect. For 3840x2160 that is 1920x1080 rather than 1280x720.
     * Otherwise it returns 1280x720 if listed, else null.
     */
    Size fallbackSize(Size selected) {
        long area = (long) selected.getWidth() * selected.getHeight(); double aspect = selected.getWidth() / (double) selected.getHeight(); Size best = null; long bestArea = 0;
        for (Size size : streamSizes) {
            long candidate = (long) size.getWidth() * size.getHeight();
            if (candidate >= area || size.getHeight() < 720 || Math.abs(size.getWidth() / (double) size.getHeight() - aspect) > 0.02) continue;
            if (candidate > bestArea) { best = size; bestArea = candidate; }
        }
        if (best != null) return best;
        for (Size size : streamSizes) if (size.getWidth() == 1280 && size.getHeight() == 720) return size;
        return null;
    }

    /** True if the camera stream sizes and the AVC encoder both accept the size/fps. */
    boolean isRecordable(int width, int height, int fps) {
        // Non-positive dimensions are rejected before any probe can run.
        if (width <= 0 || height <= 0) return false;
        if (!cameraSupports(width, height)) return false;
        if (!canEncode(width, height, fps)) return false;
        return true;
    }

    /** True if (width,height) is among the camera's MediaCodec or SurfaceTexture output sizes. */
    boolean cameraSupports(int width, int height) {
        for (Size s : streamSizes) if (s.getWidth() == width && s.getHeight() == height) return true;
        return false;
    }

    /** AVC encoder accepts this size+fps. Sizes the declared capabilities reject
     *  fall back to a cached configure probe. */
    boolean canEncode(int width, int height, int fps) {
        // Without encoder capabilities, encoding is never the limiting factor.
        if (avcCapabilities == null) return true;
        try {
            // A declared rejection, or an exception while checking, is settled by the cached
            // configure probe instead.
            if (!avcCapabilities.isSizeSupported(width, height)) return probeEncode(width, height, fps);
        } catch (Exception ignored) { return probeEncode(width, height, fps); }
        try {
            Range<Double> fpsRange = avcCapabilities.getSupportedFrameRatesFor(width, height);
            // The 0.01 slack lets a declared upper bound such as 59.995 accept 60. A null range,
            // or an exception while reading it, counts as supported.
            return fpsRange == null || fpsRange.getUpper() + 0.01 >= fps;
        } catch (Exception ignored) { return true; }
    }

    static void setEncoderActive(boolean active) { encoderActive = active; }

    /** configure()-only AVC probe, cached per size and fps. */
    private static synchronized boolean probeEncode(int width, int height, int fps) {
        String key = width + "x" + height + "@" + fps;
        Boolean cached = PROBE_CACHE.get(key);
        if (cached != null) return cached;
        // This result is returned before any codec is created and is not written to the cache, so
        // a later probe with no encoder active still runs.
        if (encoderActive) return true;
        MediaCodec codec = null; boolean ok = false;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 8_000_000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // The codec is only configured, never started, and the finally block always releases
            // it. Any Throwable leaves ok false, and that false is cached.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            ok = true;
        } catch (Throwable ignored) {
        } finally { if (codec != null) try { codec.release(); } catch (Throwable ignored) {} }
        PROBE_CACHE.put(key, ok); return ok;
    }

    String probeJson() {
        StringBuilder builder = new StringBuilder("[");
        // Each fixed candidate is probed at 30 fps, so probeEncode runs and caches a result even
        // for sizes the encoder declares as supported.
        int[][] candidates = {{1920, 1080}, {1440, 1080}, {1280, 960}, {1280, 720}};
        for (int[] candidate : candidates) {
            if (builder.length() > 1) builder.append(',');
            boolean declared;
            try { declared = avcCapabilities != null && avcCapabilities.isSizeSupported(candidate[0], candidate[1]); } catch (Exception ignored) { declared = false; }
            builder.append(String.format(Locale.US, "{\"size\":\"%dx%d\",\"cameraCodec\":%s,\"cameraTexture\":%s,\"encDeclared\":%s,\"encProbe\":%s,\"usable\":%s}",
                    candidate[0], candidate[1], cameraSupports(candidate[0], candidate[1]),
                    contains(textureSizes, new Size(candidate[0], candidate[1])),
                    declared, probeEncode(candidate[0], candidate[1], 30), isRecordable(candidate[0], candidate[1], 30)));
        }
        return builder.append(']').toString();
    }

    String alignmentText() {
        return widthAlignment + "x" + heightAlignment;
    }

    /**
     * Returns the request when it is recordable. Otherwise it takes the recordable size at least
     * 720 high, within 0.02 of the requested aspect, with the area closest on a log scale.
     */
    Size resolveSize(int width, int height, int fps) {
        if (isRecordable(width, height, fps)) return new Size(width, height);
        double want = width / (double) height;
        Size best = null; double bestScore = Double.MAX_VALUE;
        for (Size size : streamSizes) {
            if (size.getHeight() < 720 || !isRecordable(size.getWidth(), size.getHeight(), fps)) continue;
            double ratio = size.getWidth() / (double) size.getHeight();
            if (Math.abs(ratio - want) > 0.02) continue;
            // The log ratio treats halving and doubling the same. For a 2560x1440 request,
            // 1920x1080 scores |ln 0.5625| ≈ 0.58 and beats 3840x2160 at ln 2.25 ≈ 0.81.
            double score = Math.abs(Math.log((double) size.getWidth() * size.getHeight() / ((long) width * height)));
            if (score < bestScore) { bestScore = score; best = size; }
        }
        if (best != null) return best;
        // The last fallbacks do not check recordability: 1920x1080 if listed, else the largest
        // stream size, else the request itself.
        for (Size size : streamSizes) if (size.getWidth() == 1920 && size.getHeight() == 1080) return size;
        return streamSizes.isEmpty() ? new Size(width, height) : streamSizes.get(0);
    }

    String sizesJson() {
        StringBuilder json = new StringBuilder("[");
        int count = 0;
        for (Size size : streamSizes) {
            // Lists up to 24 sizes at least 720 high, largest first, as "WxH" strings.
            if (size.getHeight() < 720) continue;
            if (json.length() > 1) json.append(',');
            json.append('"').append(size.getWidth()).append('x').append(size.getHeight()).append('"');
            if (++count >= 24) break;
        }
        return json.append(']').toString();
    }

    /**
     * Readable one-line summary. A missing exposure or ISO range prints as "?".
     */
    String describe() {
        return String.format(Locale.US, "camera %d · sensor %d° · 光圈 %s · 曝光 %s–%s · ISO %s–%s · 手动 %s",
                cameraId, sensorOrientation, aperture,
                exposureRange == null ? "?" : nsText(exposureRange.getLower()),
                exposureRange == null ? "?" : nsText(exposureRange.getUpper()),
                isoRange == null ? "?" : isoRange.getLower(),
                isoRange == null ? "?" : isoRange.getUpper(),
                supportsManualSensor ? "是" : "否");
    }

    /**
     * Values are truncated to whole units, so 33_333_333 ns prints "33ms"; zero or negative values
     * print "?".
     */
    private static String nsText(long nanos) {
        if (nanos <= 0) return "?";
        if (nanos >= 1_000_000_000L) return (nanos / 1_000_000_000L) + "s";
        if (nanos >= 1_000_000L) return (nanos / 1_000_000L) + "ms";
        return (nanos / 1_000L) + "us";
    }
}
