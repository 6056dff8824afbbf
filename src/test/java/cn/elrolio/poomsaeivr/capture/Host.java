/*
 * The host's part, as a tablet would give it: two stand-in cameras in ShadowCameraManager, the
 * CAMERA permission, MainActivity built and resumed, its TextureView handed a SurfaceTexture.
 * Also runs an HTTP request from another thread while the main looper keeps turning.
 */
package cn.elrolio.poomsaeivr.capture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.util.Range;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

final class Host {
    private static final ExecutorService CLIENT = Executors.newSingleThreadExecutor();

    private Host() {
    }

    /** Camera "0" at the back without MANUAL_SENSOR, "1" at the front with it; CAMERA granted. */
    static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90, false));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270, true));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @SuppressWarnings("unchecked")
    private static CameraCharacteristics camera(int facing, int orientation, boolean manualSensor) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1440, 1080))
                .addOutputSize(new Size(1280, 720))
                .addOutputSize(0x23, new Size(320, 240))
                .build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{
                new Range<>(15, 30), new Range<>(30, 30), new Range<>(30, 60), new Range<>(60, 60)});
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(10_000L, 250_000_000L));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.2f});
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{1.8f});
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, manualSensor
                ? new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR}
                : new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        return chars;
    }

    /** MainActivity built and resumed, its preview given a SurfaceTexture as a display would. */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        activity.preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                activity.preview.getWidth(), activity.preview.getHeight());
        idle(50);
        return controller;
    }

    /** Turns the main looper for about the given real time. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** GET on the control port with the app's key, answered while the main looper keeps turning. */
    static String get(String path) throws Exception {
        String key = RuntimeEnvironment.getApplication().getSharedPreferences("control", Context.MODE_PRIVATE).getString("key", "");
        String url = "http://127.0.0.1:" + MainActivity.PORT + path + (path.contains("?") ? "&" : "?") + "key=" + key;
        Future<String> answer = CLIENT.submit(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(20000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        });
        long end = System.currentTimeMillis() + 25000;
        while (!answer.isDone() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            sleep(2);
        }
        String body = answer.get(1, TimeUnit.SECONDS);
        idle(20);
        return body;
    }

    /**
     * Queues one access unit into a running encoder as its input Surface would; the stand-in codec
     * copies it to the output, and the output callback runs on the main looper.
     */
    static void encode(MediaCodec encoder, byte[] data, long ptsUs, int flags) {
        ByteBuffer input = encoder.getInputBuffer(0);
        input.clear();
        input.put(data);
        encoder.queueInputBuffer(0, 0, data.length, ptsUs, flags);
        idle(30);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
