/*
 * The start: checks the licence, then shows the preview and a status line, and serves the control
 * interface. Control calls arrive on ControlServer's worker threads; each one runs its UI and
 * camera work on the main thread and answers once the change is made. The engine's parameter sets
 * and frames go to PreviewDecoder, which draws them onto the TextureView.
 */
package cn.elrolio.poomsaeivr.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements ControlServer.Handler, ControlServer.Listener,
        CaptureEngine.Listener, PreviewDecoder.Listener, TextureView.SurfaceTextureListener {
    /** The control interface's port. */
    static final int PORT = 8080;
    /** Screen brightness while saving power. */
    private static final float DIM = 0.01f;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable idleTimeout = this::enterIdle;

    TextView statusView;
    TextureView preview;
    private Surface previewSurface;
    private CameraManager cameraManager;
    CaptureEngine engine;
    PreviewDecoder decoder;

    private volatile CaptureConfig config = new CaptureConfig(1920, 1080, 30, 0, 400, false, 8_000_000);
    private int cameraId;
    private volatile String lastStatus = "";
    private int orientOffset;
    private int orientTrim;
    private boolean fill;
    private boolean anamorphic;
    private int videoWidth;
    private int videoHeight;
    private boolean powerSave;
    private boolean idle;
    private int idleSeconds;
    private boolean idleScreenOff;
    private boolean screenOff;
    /** The key every control request carries (key=); made once, kept in the "control" settings. */
    private String controlKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setTextColor(Color.WHITE);
        statusView.setBackgroundColor(0x99000000);
        statusView.setPadding(16, 8, 16, 8);
        String reason = License.expiredReason(this);
        if (reason != null) {
            //过期或回拨：只显示原因，不开相机也不监听
            statusView.setText(reason);
            statusView.setGravity(Gravity.CENTER);
            setContentView(statusView);
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        root.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(statusView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        decoder = new PreviewDecoder(this);
        engine = new CaptureEngine(cameraManager, main, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
        SharedPreferences settings = getSharedPreferences("control", MODE_PRIVATE);
        controlKey = settings.getString("key", null);
        if (controlKey == null) {
            controlKey = new BigInteger(64, new SecureRandom()).toString(36);
            settings.edit().putString("key", controlKey).apply();
        }
        updateStatusLine();
        ControlServer.obtain(PORT, this, this).start();
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacks(idleTimeout);
        if (engine != null) {
            engine.stop();
            decoder.release();
            PivrKnobs.closeShell();
        }
        super.onDestroy();
    }

    // ---- status line ----

    @Override
    public void onLog(String line) {
        onStatus(line);
    }

    @Override
    public void onStatus(String message) {
        lastStatus = message;
        main.post(this::updateStatusLine);
    }

    private void updateStatusLine() {
        statusView.setText(License.expiresLabel() + " · v" + BuildConfig.VERSION_NAME
                + " · 端口 " + PORT + " · key " + controlKey + (lastStatus.isEmpty() ? "" : " · " + lastStatus));
    }

    // ---- engine to preview ----

    @Override
    public void onParameterSets(byte[] sps, byte[] pps, int width, int height) {
        decoder.setParameterSets(sps, pps, width, height);
    }

    @Override
    public void onFrame(EncodedFrame frame) {
        decoder.submit(frame);
    }

    @Override
    public void onVideoSize(int width, int height) {
        main.post(() -> {
            videoWidth = width;
            videoHeight = height;
            updateTransform();
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        previewSurface = new Surface(texture);
        decoder.setSurface(previewSurface);
        updateTransform();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        decoder.setSurface(null);
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    // ---- ControlServer.Handler ----

    /** Runs work on the main thread and waits for its answer. */
    private <T> T onMain(Callable<T> work) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return work.call();
            }
            FutureTask<T> task = new FutureTask<>(work);
            main.post(task);
            return task.get(10, TimeUnit.SECONDS);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void onMain(Runnable work) {
        onMain(() -> {
            work.run();
            return null;
        });
    }

    @Override
    public CaptureConfig currentConfig() {
        return config;
    }

    @Override
    public void applyConfig(CaptureConfig cfg) {
        onMain(() -> {
            config = cfg;
            engine.apply(String.valueOf(cameraId), cfg);
        });
    }

    @Override
    public void setStreaming(boolean on) {
        onMain(() -> {
            if (on) {
                main.removeCallbacks(idleTimeout);
                leaveIdle();
                engine.start(String.valueOf(cameraId), config);
            } else {
                engine.stop();
                scheduleIdle();
            }
        });
    }

    @Override
    public void setCameraId(int id) {
        onMain(() -> {
            cameraId = id;
            engine.apply(String.valueOf(id), config);
        });
    }

    @Override
    public String camerasJson() {
        return CameraCaps.listJson(cameraManager);
    }

    @Override
    public String controlKey() {
        return controlKey;
    }

    @Override
    public String probeJson() {
        String id = String.valueOf(cameraId);
        try {
            return CameraCaps.read(cameraManager.getCameraCharacteristics(id), id).probeJson();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":" + quote("camera " + id + ": " + e.getMessage()) + "}";
        }
    }

    @Override
    public String statusJson() {
        return onMain(() -> {
            StringBuilder json = new StringBuilder("{\"ok\":true");
            json.append(",\"streaming\":").append(engine.isRunning());
            json.append(",\"config\":").append(config.json());
            json.append(",\"camera\":").append(cameraId);
            Size size = engine.recordedSize();
            json.append(",\"recording\":").append(size == null ? "null" : quote(size.getWidth() + "x" + size.getHeight()));
            json.append(",\"recordingFps\":").append(engine.recordedFps());
            DeviceCaps caps = engine.deviceCaps();
            if (caps != null) {
                json.append(",\"caps\":{\"aperture\":").append(quote(caps.aperture))
                        .append(",\"maxFps\":").append(caps.maxFps)
                        .append(",\"manualSensor\":").append(caps.supportsManualSensor)
                        .append(",\"maxBitrateBps\":").append(caps.maxBitrateBps)
                        .append(",\"sizes\":").append(caps.sizesJson)
                        .append(",\"description\":").append(quote(caps.description)).append('}');
            } else {
                json.append(",\"caps\":null");
            }
            json.append(",\"autoIsoState\":").append(quote(engine.autoIsoState()));
            json.append(",\"autoIsoValue\":").append(engine.autoIsoValue());
            json.append(",\"pivr\":").append(PivrKnobs.available());
            json.append(",\"pivrExposureNs\":").append(PivrKnobs.appliedExposureNs());
            json.append(",\"pivrIso\":").append(PivrKnobs.appliedIso());
            json.append(",\"powerSave\":").append(powerSave);
            json.append(",\"idle\":").append(idle);
            json.append(",\"idleSeconds\":").append(idleSeconds);
            json.append(",\"idleScreenOff\":").append(idleScreenOff);
            json.append(",\"framesEncoded\":").append(engine.framesEncoded());
            json.append(",\"framesRendered\":").append(decoder.renderedFrames());
            json.append(",\"status\":").append(quote(lastStatus));
            json.append(",\"license\":").append(quote(License.expiresLabel()));
            json.append(",\"version\":").append(quote(BuildConfig.VERSION_NAME));
            return json.append('}').toString();
        });
    }

    // ---- orientation ----

    @Override
    public void setPreviewOrientation(int offset, int trim) {
        onMain(() -> {
            if (offset != Integer.MIN_VALUE) orientOffset = offset;
            if (trim != Integer.MIN_VALUE) orientTrim = trim;
            updateTransform();
        });
    }

    @Override
    public void setPreviewFill(boolean fill) {
        onMain(() -> {
            this.fill = fill;
            updateTransform();
        });
    }

    @Override
    public void setAnamorphicFix(boolean on) {
        onMain(() -> {
            anamorphic = on;
            updateTransform();
        });
    }

    @Override
    public String orientJson() {
        return onMain(() -> String.format(Locale.US, "{\"offset\":%d,\"trim\":%d,\"fill\":%b,\"anamorphic\":%b}",
                orientOffset, orientTrim, fill, anamorphic));
    }

    private void updateTransform() {
        if (preview == null || preview.getWidth() <= 0 || preview.getHeight() <= 0) return;
        int width = videoWidth > 0 ? videoWidth : config.width;
        int height = videoHeight > 0 ? videoHeight : config.height;
        preview.setTransform(previewTransform(preview.getWidth(), preview.getHeight(), width, height,
                orientOffset + orientTrim, fill, anamorphic));
    }

    /**
     * TextureView stretches the frame over the view; this matrix first gives the frame its own
     * aspect (16:9 for a squeezed frame narrower than that when the anamorphic fix is on), rotates
     * it by degrees, then scales it to cover the view (fill) or to fit inside it, centred.
     */
    static Matrix previewTransform(int viewWidth, int viewHeight, int videoWidth, int videoHeight,
                                   int degrees, boolean fill, boolean anamorphic) {
        double aspect = videoWidth / (double) videoHeight;
        if (anamorphic && aspect < 16 / 9.0) aspect = 16 / 9.0;
        float cx = viewWidth / 2f;
        float cy = viewHeight / 2f;
        double radians = Math.toRadians(degrees);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        double boundsWidth = aspect * cos + sin;
        double boundsHeight = aspect * sin + cos;
        double scale = fill ? Math.max(viewWidth / boundsWidth, viewHeight / boundsHeight)
                : Math.min(viewWidth / boundsWidth, viewHeight / boundsHeight);
        Matrix matrix = new Matrix();
        matrix.setScale((float) (aspect / viewWidth), 1f / viewHeight, cx, cy);
        matrix.postRotate(degrees, cx, cy);
        matrix.postScale((float) scale, (float) scale, cx, cy);
        return matrix;
    }

    // ---- power ----

    @Override
    public void setPowerSave(boolean on) {
        onMain(() -> {
            powerSave = on;
            applyPower();
        });
    }

    @Override
    public void setIdlePowerSave(int seconds) {
        onMain(() -> {
            idleSeconds = Math.max(0, seconds);
            main.removeCallbacks(idleTimeout);
            if (idleSeconds == 0) {
                leaveIdle();
            } else {
                scheduleIdle();
            }
        });
    }

    @Override
    public void setIdleScreenOff(boolean lockWhenIdle) {
        onMain(() -> idleScreenOff = lockWhenIdle);
    }

    private void scheduleIdle() {
        main.removeCallbacks(idleTimeout);
        if (idleSeconds > 0 && !engine.isRunning()) {
            main.postDelayed(idleTimeout, idleSeconds * 1000L);
        }
    }

    private void enterIdle() {
        if (engine.isRunning() || idle) return;
        idle = true;
        applyPower();
        if (idleScreenOff) {
            screenOff = true;
            screenKey(KeyEvent.KEYCODE_SLEEP);
        }
    }

    private void leaveIdle() {
        if (screenOff) {
            screenOff = false;
            screenKey(KeyEvent.KEYCODE_WAKEUP);
        }
        if (idle) {
            idle = false;
            applyPower();
        }
    }

    /** KEYCODE_SLEEP or KEYCODE_WAKEUP through su, off the main thread. */
    private void screenKey(int code) {
        new Thread(() -> {
            if (!PivrKnobs.su("input keyevent " + code, 5)) onStatus("息屏/亮屏命令没有执行（keyevent " + code + "）");
        }, "screen-key").start();
    }

    private void applyPower() {
        boolean save = powerSave || idle;
        decoder.setPaused(save);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.screenBrightness = save ? DIM : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(attributes);
    }

    // ---- JSON ----

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format(Locale.US, "\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
