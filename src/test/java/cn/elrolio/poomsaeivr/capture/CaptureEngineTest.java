/*
 * Drives CaptureEngine under Robolectric against the two cameras Host.setUpDevice registers,
 * recording every listener callback into lists the tests then check. Each test starts the engine
 * through the start helper, feeds it by hand with Host.encode or by calling meter, and reads
 * engine.request, engine.encoder and the counters directly. Camera "1" has MANUAL_SENSOR, so
 * exposure and ISO land in the capture request; camera "0" lacks it, so they go to the PivrKnobs
 * module parameters instead. The knob tests need PivrKnobs.available() and reset the knobs to
 * automatic before they return.
 */
package cn.elrolio.poomsaeivr.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureEngineTest {
    /**
     * 1/120 s in nanoseconds: 1_000_000_000 / 120 = 8_333_333 after truncation.
     */
    private static final int MANUAL_1_120 = 8_333_333;

    /**
     * onParameterSets also appends a "sets WxH" line here, so status and parameter-set events can
     * be checked in the order they came.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<byte[]> parameterSets = new ArrayList<>();
    private final List<EncodedFrame> frames = new ArrayList<>();
    private CaptureEngine engine;

    @Before
    public void setUp() {
        Host.setUpDevice();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        engine = new CaptureEngine(manager, new Handler(Looper.getMainLooper()), new CaptureEngine.Listener() {
            @Override
            public void onStatus(String message) {
                statuses.add(message);
            }

            @Override
            public void onParameterSets(byte[] sps, byte[] pps, int width, int height) {
                parameterSets.add(sps);
                parameterSets.add(pps);
                statuses.add("sets " + width + "x" + height);
            }

            @Override
            public void onFrame(EncodedFrame frame) {
                frames.add(frame);
            }
        });
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    /**
     * Config fields in order: 1920x1080, the given rate of 30, exposure (0 leaves it automatic),
     * ISO 400, auto ISO, 8 Mbit/s; the 50 ms idle lets the camera and codec callbacks on the main
     * looper run before the test looks.
     */
    private void start(String camera, int exposureNs, boolean autoIso) {
        engine.start(camera, new CaptureConfig(1920, 1080, 30, exposureNs, 400, autoIso, 8_000_000));
        Host.idle(50);
    }

    @Test
    public void encoderOutputGivesParameterSetsAndEvenedFramesWithoutDuplicates() {
        start("0", 0, false);
        assertTrue(statuses.toString(), statuses.contains("开始录制 1920x1080 @30"));
        // Parameter sets may already have come from starting, so only those from the buffer queued
        // below are checked.
        parameterSets.clear();
        MediaCodec encoder = engine.encoder;
        // One codec-config buffer holding two units; the engine splits it where the second start
        // code begins, so the three-byte start code stays with the second array.
        Host.encode(encoder, new byte[]{0, 0, 0, 1, 0x67, 1, 0, 0, 1, 0x68, 2}, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1}, parameterSets.get(0));
        assertArrayEquals(new byte[]{0, 0, 1, 0x68, 2}, parameterSets.get(1));
        assertEquals("sets 1920x1080", statuses.get(statuses.size() - 1));

        // Microsecond stamps with 76_000 given twice; they go through a FrameGrid of the same rate
        // as the engine's, in nanoseconds, to build the expected output stamps, and DUPLICATE
        // results are left out.
        long[] raw = {10_000, 44_900, 76_000, 76_000, 110_500};
        FrameGrid grid = new FrameGrid(30);
        List<Long> expected = new ArrayList<>();
        for (int i = 0; i < raw.length; i++) {
            long ns = grid.next(raw[i] * 1000);
            if (ns != FrameGrid.DUPLICATE) expected.add(ns / 1000);
            Host.encode(encoder, new byte[]{0, 0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41), (byte) i}, raw[i],
                    i == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
        // Five inputs give four frames: one is dropped, and framesEncoded counts only the
        // delivered ones.
        assertEquals(4, frames.size());
        assertEquals(4, engine.framesEncoded());
        for (int i = 0; i < frames.size(); i++) {
            assertEquals((long) expected.get(i), frames.get(i).ptsUs);
            assertEquals(i == 0, frames.get(i).keyFrame);
        }
        // The fourth delivered frame carries index byte 4, so the dropped one was not the last
        // input.
        assertEquals(4, frames.get(3).data[5]);
    }

    @Test
    public void manualSensorExposureGoesIntoTheRequestWithoutRestart() {
        start("1", MANUAL_1_120, false);
        MediaCodec encoder = engine.encoder;
        // With MANUAL_SENSOR the request turns auto exposure off and carries the exact exposure
        // and ISO; the FPS range upper bound follows the configured 30.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) engine.request.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(MANUAL_1_120, (long) engine.request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(400, (int) engine.request.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(30, (int) engine.request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE).getUpper());

        engine.apply("1", new CaptureConfig(1920, 1080, 30, 0, 400, false, 8_000_000));
        // Only exposure changed, so the same encoder stays and the request just switches auto
        // exposure back on.
        assertSame(encoder, engine.encoder);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) engine.request.get(CaptureRequest.CONTROL_AE_MODE));
        // A new rate restarts the capture.
        engine.apply("1", new CaptureConfig(1920, 1080, 60, 0, 400, false, 8_000_000));
        Host.idle(50);
        assertNotSame(encoder, engine.encoder);
        assertEquals(60, engine.recordedFps());
        assertEquals(60, (int) engine.request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE).getLower());
    }

    @Test
    public void withoutManualSensorExposureGoesThroughTheKnobsAndBack() throws Exception {
        assertTrue("run under stubs/pivr-ns", PivrKnobs.available());
        start("0", MANUAL_1_120, false);
        // Camera "0" lacks MANUAL_SENSOR, so the exposure goes to the knobs, applied in whole
        // microseconds: 8_333_333 ns becomes 8333 µs, read back as 8_333_000 ns.
        PivrKnobsTest.waitFor(() -> PivrKnobs.appliedExposureNs() == 8_333_000L && PivrKnobs.appliedIso() == 400);
        assertEquals("8333", PivrKnobsTest.knob("exp_us"));
        engine.apply("0", new CaptureConfig(1920, 1080, 30, 0, 400, false, 8_000_000));
        PivrKnobsTest.waitFor(() -> PivrKnobs.appliedExposureNs() == 0L);
        // Back to automatic clears ISO too, even though the config still says 400.
        assertEquals("0", PivrKnobsTest.knob("iso"));
    }

    /** A plane of one grey level, metered until AutoIso steps or the sample count runs out. */
    private static int meterUntilStep(CaptureEngine engine, int grey, int before) {
        ByteBuffer plane = ByteBuffer.allocate(320 * 240);
        while (plane.hasRemaining()) plane.put((byte) grey);
        // At most ten metering passes, stopping as soon as the auto ISO value differs from before.
        for (int i = 0; i < 10 && engine.autoIsoValue() == before; i++) engine.meter(plane, 320, 240, 320, 1);
        return engine.autoIsoValue();
    }

    @Test
    public void autoIsoStepsTheRequestOrTheLiveKnob() throws Exception {
        start("1", MANUAL_1_120, true);
        // A dark frame raises ISO by at most one stop: 400 to 800, into the request.
        assertEquals(800, meterUntilStep(engine, 40, 400));
        assertEquals(800, (int) engine.request.get(CaptureRequest.SENSOR_SENSITIVITY));
        engine.stop();

        start("0", MANUAL_1_120, true);
        PivrKnobsTest.waitFor(() -> PivrKnobs.appliedExposureNs() == 8_333_000L);
        // A bright frame lowers it, through the live su shell.
        assertEquals(200, meterUntilStep(engine, 250, 400));
        PivrKnobsTest.waitFor(() -> PivrKnobs.appliedIso() == 200);
        assertEquals("200", PivrKnobsTest.knob("iso"));
        // Leaves the knobs automatic so later tests do not start with this manual exposure.
        PivrKnobs.applyAsync(0, 0, null);
        PivrKnobsTest.waitFor(() -> PivrKnobs.appliedExposureNs() == 0L);
    }

    @Test
    public void aCameraThatCannotBeReadEndsInAStatusAndAStoppedEngine() {
        // Only cameras "0" and "1" exist, so "7" cannot be read and the engine gives up with a
        // status naming it.
        start("7", 0, false);
        assertFalse(engine.isRunning());
        assertTrue(statuses.toString(), statuses.get(statuses.size() - 1).startsWith("读不到相机 7"));
    }
}
