/*
 * Runs MainActivity end to end under Robolectric: Host.start builds it with a preview surface, and
 * each test drives it through HTTP on the control port with Host.get, which adds the stored key
 * and keeps the main looper turning while it waits. The tests cover the key check, the license
 * clock check that stops startup, streaming into the preview decoder, partial config changes,
 * size, camera, orientation and power settings, and the static previewTransform math. Replies are
 * checked against exact JSON fragments, so field order and spelling in the server's answers
 * matter. The control server is stopped after each test so the next one can listen on the same
 * fixed port.
 */
package cn.elrolio.poomsaeivr.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.view.ViewGroup;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stays null when a test never builds an activity, and tearDown skips it then.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Host.setUpDevice();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Stops the server on the port even if the activity did not, so the next test can bind
        // MainActivity.PORT again.
        ControlServer.obtain(MainActivity.PORT, null, null).stop();
    }

    private MainActivity start() {
        controller = Host.start();
        return controller.get();
    }

    @Test
    public void startShowsStatusLineAndServesStatus() throws Exception {
        MainActivity activity = start();
        String line = activity.statusView.getText().toString();
        // The status line shows the license expiry label and the control port.
        assertTrue(line, line.contains(License.expiresLabel()) && line.contains(String.valueOf(MainActivity.PORT)));
        String status = Host.get("/status");
        // The default config: 1920x1080 at 30 fps, automatic exposure, ISO 400 with auto ISO off,
        // 8 Mbit/s.
        assertTrue(status, status.startsWith("{\"ok\":true,\"streaming\":false,\"config\":"
                + "{\"width\":1920,\"height\":1080,\"fps\":30,\"exposureNs\":0,\"iso\":400,\"autoIso\":false,\"bitrate\":8000000}"));
        assertTrue(status, status.contains("\"version\":\"0.6\""));
    }

    @Test
    public void requestWithoutTheKeyIsRefused() throws Exception {
        MainActivity activity = start();
        assertTrue(activity.statusView.getText().toString().contains("key " + activity.controlKey()));
        // Raw sockets, since Host.get would add the right key; both a missing and a wrong key must
        // get the same bare refusal with no CORS header.
        for (String path : new String[]{"/start", "/start?key=wrong"}) {
            try (Socket socket = new Socket("127.0.0.1", MainActivity.PORT)) {
                socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(answer, answer.endsWith("\r\n\r\n{\"ok\":false,\"error\":\"unauthorized\"}"));
                assertFalse(answer, answer.contains("Access-Control-Allow-Origin"));
            }
        }
        // The refused /start must not have started capture.
        assertFalse(activity.engine.isRunning());
    }

    @Test
    public void turnedBackClockShowsReasonAndStartsNothing() throws Exception {
        // A last-seen date five days ahead makes the current clock look turned back.
        String later = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 5 * 86_400_000L));
        RuntimeEnvironment.getApplication().getSharedPreferences("poomsae_capture", Context.MODE_PRIVATE)
                .edit().putString("license.lastSeen", later).commit();
        // Built without Host.start, so no preview surface is handed over; the check must stop
        // startup before that matters.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The status view becomes the content's first child, showing the reason with the stored
        // date, while no engine is made and nothing listens on the port.
        assertSame(activity.statusView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        String shown = activity.statusView.getText().toString();
        assertTrue(shown, shown.contains(later));
        assertNull(activity.engine);
        try (Socket ignored = new Socket("127.0.0.1", MainActivity.PORT)) {
            fail("the control port listens");
        } catch (ConnectException expected) {
            // nothing listens
        }
    }

    @Test
    public void startEncodesIntoThePreviewAndStopReleases() throws Exception {
        MainActivity activity = start();
        assertEquals("{\"ok\":true,\"requested\":true,\"streaming\":true}", Host.get("/start"));
        MediaCodec encoder = activity.engine.encoder;
        Host.encode(encoder, new byte[]{0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2}, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        // The preview decoder restarts on its own thread for the new parameter sets; frames go on
        // until one is drawn.
        int sent = 0;
        // Key frames keep coming, at most 100 about 33 ms apart, until the decoder has drawn one.
        while (activity.decoder.renderedFrames() == 0 && sent < 100) {
            Host.encode(encoder, new byte[]{0, 0, 0, 1, 0x65, 7}, 1_000 + sent * 33_333L, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            sent++;
        }
        String status = Host.get("/status");
        assertTrue(status, status.contains("\"streaming\":true") && status.contains("\"recording\":\"1920x1080\"")
                && status.contains("\"sizes\":[\"1920x1080\",\"1440x1080\",\"1280x720\"]")
                && status.contains("\"framesEncoded\":" + sent + ","));
        assertFalse(status, status.contains("\"framesRendered\":0"));
        assertEquals("{\"ok\":true,\"requested\":false,\"streaming\":false}", Host.get("/stop"));
        // /stop releases the encoder, leaving the field null.
        assertNull(activity.engine.encoder);
        assertTrue(Host.get("/status").contains("\"streaming\":false"));
    }

    @Test
    public void applyTakesMissingFieldsFromCurrentAndFollowsTheAutoIsoRule() throws Exception {
        start();
        // Fields not given keep their current values; autoIso=1 turns auto ISO on.
        assertEquals("{\"ok\":true,\"applied\":{\"width\":1280,\"height\":720,\"fps\":30,\"exposureNs\":0,\"iso\":400,\"autoIso\":true,\"bitrate\":8000000}}",
                Host.get("/apply?width=1280&height=720&autoIso=1"));
        // Neither iso nor autoIso: autoIso stays as it is.
        assertTrue(Host.get("/apply?exposureNs=8333333").contains("\"exposureNs\":8333333,\"iso\":400,\"autoIso\":true"));
        // An ISO without autoIso turns auto ISO off.
        assertTrue(Host.get("/apply?iso=800").contains("\"iso\":800,\"autoIso\":false"));
        // Each /apply built on the one before: 1280x720 from the first, the exposure from the
        // second, ISO 800 with auto ISO off from the third.
        assertTrue(Host.get("/status").contains("{\"width\":1280,\"height\":720,\"fps\":30,\"exposureNs\":8333333,\"iso\":800,\"autoIso\":false,"));
    }

    @Test
    public void sizeChangesTheRecordedResolution() throws Exception {
        start();
        Host.get("/start");
        // The 4:3 preset picks 1440x1080 from the camera's sizes, and the running recording
        // follows it.
        assertTrue(Host.get("/size?preset=4:3").contains("\"width\":1440,\"height\":1080"));
        assertTrue(Host.get("/status").contains("\"recording\":\"1440x1080\""));
        assertTrue(Host.get("/size?width=1280&height=720").contains("\"width\":1280,\"height\":720"));
        assertTrue(Host.get("/status").contains("\"recording\":\"1280x720\""));
    }

    @Test
    public void camerasListsAndCameraSwitches() throws Exception {
        start();
        String cameras = Host.get("/cameras");
        assertTrue(cameras, cameras.startsWith("[{\"id\":\"0\",\"facing\":\"back\",\"orientation\":90,")
                && cameras.contains("{\"id\":\"1\",\"facing\":\"front\",\"orientation\":270,"));
        Host.get("/start");
        // Switching camera answers with the same camera list and keeps streaming.
        assertEquals(cameras, Host.get("/camera?id=1"));
        String status = Host.get("/status");
        assertTrue(status, status.contains("\"camera\":1") && status.contains("\"manualSensor\":true") && status.contains("\"streaming\":true"));
    }

    @Test
    public void probeTimeAndUnknownPath() throws Exception {
        start();
        String probe = Host.get("/probe");
        assertTrue(probe, probe.contains("{\"size\":\"1920x1080\",\"cameraCodec\":true,")
                && probe.contains("{\"size\":\"1280x960\",\"cameraCodec\":false,\"cameraTexture\":false,\"encDeclared\":false,\"encProbe\":true,\"usable\":false}"));
        long before = System.currentTimeMillis();
        String time = Host.get("/time");
        // Pulls the epochMs digits out of the reply, which must fall between the times taken
        // before and after the request.
        long epoch = Long.parseLong(time.replaceAll(".*\"epochMs\":(\\d+).*", "$1"));
        assertTrue(time, epoch >= before && epoch <= System.currentTimeMillis() && time.contains("\"nanoTime\":"));
        assertEquals("{\"ok\":false,\"error\":\"unknown path\"}", Host.get("/nope"));
    }

    @Test
    public void orientSetsThePreviewTransform() throws Exception {
        MainActivity activity = start();
        // cover sets fill and ana=1 sets anamorphic.
        assertEquals("{\"offset\":90,\"trim\":-2,\"fill\":true,\"anamorphic\":true}", Host.get("/orient?offset=90&trim=-2&fit=cover&ana=1"));
        // Omitted offset keeps 90, trim 3 replaces -2 rather than adding to it, contain clears
        // fill and ana=off clears anamorphic.
        assertEquals("{\"offset\":90,\"trim\":3,\"fill\":false,\"anamorphic\":false}", Host.get("/orient?trim=3&fit=contain&ana=off"));
        // The preview must hold the transform for 90 + 3 = 93 degrees, contained, without the
        // anamorphic fix.
        Matrix expected = MainActivity.previewTransform(activity.preview.getWidth(), activity.preview.getHeight(), 1920, 1080, 93, false, false);
        assertEquals(expected, activity.preview.getTransform(null));
    }

    /** Maps the stretched view's corners and returns the frame's bounds {left, top, right, bottom}. */
    private static float[] bounds(Matrix matrix, int width, int height) {
        // The four corners as x,y pairs; their min and max after mapping give the frame's box even
        // when rotated.
        float[] points = {0, 0, width, 0, 0, height, width, height};
        matrix.mapPoints(points);
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < 8; i += 2) {
            box[0] = Math.min(box[0], points[i]);
            box[1] = Math.min(box[1], points[i + 1]);
            box[2] = Math.max(box[2], points[i]);
            box[3] = Math.max(box[3], points[i + 1]);
        }
        return box;
    }

    @Test
    public void transformContainsFillsRotatesAndUnsqueezes() {
        // 16:9 frame in a 2:1 view: contain letterboxes left and right, fill crops top and bottom.
        float[] contain = bounds(MainActivity.previewTransform(2000, 1000, 1920, 1080, 0, false, false), 2000, 1000);
        // Contain in a 2000x1000 view: height 1000, width 1000 * 16 / 9 ≈ 1778, within 1 px.
        assertEquals(1000 * 16 / 9f, contain[2] - contain[0], 1f);
        assertEquals(1000, contain[3] - contain[1], 1f);
        float[] cover = bounds(MainActivity.previewTransform(2000, 1000, 1920, 1080, 0, true, false), 2000, 1000);
        assertEquals(2000, cover[2] - cover[0], 1f);
        // Fill: width 2000, height 2000 * 9 / 16 = 1125, overflowing the view.
        assertEquals(2000 * 9 / 16f, cover[3] - cover[1], 1f);
        // Turned by 90 degrees the frame stands 16 high and 9 wide, inside the view.
        float[] turned = bounds(MainActivity.previewTransform(2000, 1000, 1920, 1080, 90, false, false), 2000, 1000);
        // Rotated, the frame's long side is vertical: height 1000, width 1000 * 9 / 16 = 562.5.
        assertEquals(1000 * 9 / 16f, turned[2] - turned[0], 1f);
        assertEquals(1000, turned[3] - turned[1], 1f);
        // A squeezed 4:3 frame is shown at 16:9 with the fix, at 4:3 without it.
        float[] fixed = bounds(MainActivity.previewTransform(2000, 1000, 1440, 1080, 0, false, true), 2000, 1000);
        // 1440x1080 unsqueezed shows at 16:9; the plain transform keeps 4:3.
        assertEquals(16 / 9f, (fixed[2] - fixed[0]) / (fixed[3] - fixed[1]), 0.01f);
        float[] plain = bounds(MainActivity.previewTransform(2000, 1000, 1440, 1080, 0, false, false), 2000, 1000);
        assertEquals(4 / 3f, (plain[2] - plain[0]) / (plain[3] - plain[1]), 0.01f);
    }

    @Test
    public void powerSavePausesThePreviewAndIdleStartsItWithoutStreaming() throws Exception {
        MainActivity activity = start();
        assertTrue(Host.get("/power?save=1").contains("\"powerSave\":true"));
        assertTrue(activity.decoder.isPaused());
        // Power save dims the window to brightness 0.01 and pauses the preview decoder.
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0f);
        Host.get("/power?save=0");
        assertFalse(activity.decoder.isPaused());

        String idleSet = Host.get("/power?idle=1&idleoff=1");
        // Idle power save is armed after 1 second with the screen going off, but not yet active.
        assertTrue(idleSet, idleSet.contains("\"idle\":false,\"idleSeconds\":1,\"idleScreenOff\":true"));
        Host.idle(1500);
        // After 1.5 s without streaming, idle is on and the preview is paused.
        assertTrue(Host.get("/status").contains("\"idle\":true"));
        assertTrue(activity.decoder.isPaused());
        // Streaming ends the idle power save; while it streams no idle one begins.
        Host.get("/start");
        Host.idle(1500);
        assertTrue(Host.get("/status").contains("\"idle\":false"));
        assertFalse(activity.decoder.isPaused());
        // Back to idle after a stop, and off again with idle=0.
        Host.get("/stop");
        Host.idle(1500);
        assertTrue(Host.get("/status").contains("\"idle\":true"));
        // idle=0 clears the timer to 0 seconds, ends idle and resumes the preview.
        assertTrue(Host.get("/power?idle=0").contains("\"idle\":false,\"idleSeconds\":0"));
        assertFalse(activity.decoder.isPaused());
    }
}
