/*
 * Exercises PivrKnobs on the real /sys/module/pivr/parameters files with plain JUnit, checking
 * both the file contents and the listener messages. Every test first restores automatic exposure
 * and waits until the applied exposure reads 0, so each starts from the same state. waitFor polls
 * a condition every 20 ms for up to 15 s and is shared with CaptureEngineTest.
 */
package cn.elrolio.poomsaeivr.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/** The knob path, run under stubs/pivr-ns: stubs/su writes the stand-in module parameters. */
public class PivrKnobsTest {
    private static final Path DIR = Paths.get("/sys/module/pivr/parameters");
    /**
     * Messages can come while waitFor is reading the list from the test thread, hence a
     * copy-on-write list.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final CaptureEngine.Listener listener = new CaptureEngine.Listener() {
        @Override
        public void onStatus(String message) {
            messages.add(message);
        }

        @Override
        public void onParameterSets(byte[] sps, byte[] pps, int width, int height) {
        }

        @Override
        public void onFrame(EncodedFrame frame) {
        }
    };

    static String knob(String name) throws Exception {
        // Knob files hold a number with a trailing newline, trimmed away here.
        return new String(Files.readAllBytes(DIR.resolve(name)), StandardCharsets.US_ASCII).trim();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Before
    public void automatic() throws Exception {
        assertTrue("run under stubs/pivr-ns", PivrKnobs.available());
        PivrKnobs.applyAsync(0, 0, null);
        waitFor(() -> PivrKnobs.appliedExposureNs() == 0L);
    }

    @Test
    public void applyWritesReadsBackAndThenRestoresAutomatic() throws Exception {
        // 8_333_333 ns is written as 8333 µs, ISO as 400, and one message confirms the values were
        // read back.
        PivrKnobs.applyAsync(8_333_333, 400, listener);
        waitFor(() -> !messages.isEmpty());
        assertEquals("手动快门 1/120 s · ISO 400（已核对）", messages.get(0));
        assertEquals("8333", knob("exp_us"));
        assertEquals("400", knob("iso"));
        // The same values again: UNCHANGED, nothing written and nothing said.
        PivrKnobs.applyAsync(8_333_333, 400, listener);
        // A fixed wait, since the check is that nothing at all arrives for repeated values.
        Thread.sleep(500);
        assertEquals(1, messages.size());

        // setIsoLive writes ISO straight away and updates appliedIso while manual exposure is in
        // effect.
        assertTrue(PivrKnobs.setIsoLive(800));
        assertEquals("800", knob("iso"));
        assertEquals(800, PivrKnobs.appliedIso());

        // Exposure 0 means automatic: both files go to 0 whatever ISO is passed, and setIsoLive is
        // refused afterwards.
        PivrKnobs.applyAsync(0, 400, listener);
        waitFor(() -> messages.size() == 2);
        assertEquals("已恢复自动曝光", messages.get(1));
        assertEquals("0", knob("exp_us"));
        assertEquals("0", knob("iso"));
        assertFalse(PivrKnobs.setIsoLive(800));
    }

    @Test
    public void aRefusedWriteGivesUpAfterTwoRefusals() throws Exception {
        File expUs = DIR.resolve("exp_us").toFile();
        // Replacing exp_us with a directory makes every write to it fail.
        assertTrue(expUs.delete() && expUs.mkdir());
        try {
            PivrKnobs.applyAsync(8_333_333, 400, listener);
            // Two messages: the first failed attempt with its su exit code, then giving up; the
            // applied exposure stays 0.
            waitFor(() -> messages.size() == 2);
            assertTrue(messages.get(0), messages.get(0).startsWith("快门写入第 1 次没成功（su 退出码 "));
            assertTrue(messages.get(1), messages.get(1).startsWith("手动快门没有生效：su 退出码 "));
            assertEquals(0L, PivrKnobs.appliedExposureNs());
        } finally {
            // Puts the file back with "0\n" so later tests find an automatic knob.
            assertTrue(expUs.delete());
            Files.write(expUs.toPath(), "0\n".getBytes(StandardCharsets.US_ASCII));
        }
    }
}
