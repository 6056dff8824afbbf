/*
 * Drives manual camera exposure on a rooted device by writing the exp_us and iso parameters of a
 * kernel module through su. applyAsync starts a daemon thread that clamps the request, writes both
 * knobs with one su command, reads them back, and retries every 3 s. A shared generation counter
 * lets a newer request cancel older retries. setIsoLive changes only ISO through a long-lived su
 * shell, and only while a manual exposure is recorded. Both paths hold the class lock, so kernel
 * writes never overlap, and appliedExposureNs and appliedIso mirror what the kernel is believed to
 * hold.
 */
package cn.elrolio.poomsaeivr.capture;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class PivrKnobs {
    private static final String DIR = "/sys/module/pivr/parameters/";
    /**
     * Upper bound on write attempts per request. With up to 20 s of su wait per attempt and 3 s
     * pauses between attempts, one request can run for about 8 × 20 + 7 × 3 = 181 s.
     */
    private static final int MAX_ATTEMPTS = 8;
    /**
     * A request ends early after this many REFUSED results, meaning a non-zero su exit code or a
     * failure to start su at all.
     */
    private static final int MAX_REFUSALS = 2;
    /**
     * Bumped by every applyAsync call; a retry thread whose captured value no longer matches quits
     * before touching the kernel again.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /**
     * Kept in nanoseconds (microseconds × 1000) although the kernel takes microseconds; 0 means
     * automatic exposure, and setIsoLive refuses to act while it is 0 or below.
     */
    private static volatile long appliedExposureNs;
    private static volatile int appliedIso;
    //常驻一个 su 会话，调 ISO 时只往它的 stdin 丢一行命令，不再每次拉起一个进程
    private static Process shell;
    //最近一次 su 的错误说明，写进状态提示
    private static String lastError = "";

    /**
     * OK means the value was written and verified. UNCHANGED means the kernel and the recorded
     * values already matched. RETRY covers a timeout or a mismatched read-back. REFUSED covers a
     * non-zero su exit or su failing to start.
     */
    private enum Result {
        OK,
        UNCHANGED,
        RETRY,
        REFUSED
    }

    private PivrKnobs() {
    }

    static boolean available() {
        return new File(DIR + "exp_us").exists();
    }

    static long appliedExposureNs() {
        return appliedExposureNs;
    }

    //exposureNs<=0 表示恢复相机自动。异步，不拖慢预览。
    static void applyAsync(final long exposureNs, final int iso, final CaptureEngine.Listener listener) {
        //每次调用都使上一轮重试作废，旧的重试不会再按旧值写内核
        final int generation = GENERATION.incrementAndGet();
        // The generation was bumped before this check, so even when the module is absent this call
        // still cancels any pending retry thread.
        if (!available()) {
            return;
        }
        Thread thread = new Thread(() -> applyWithRetry(generation, exposureNs, iso, listener), "pivr-knobs");
        // Daemon, so a thread stuck waiting on su cannot keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void applyWithRetry(int generation, long exposureNs, int iso, CaptureEngine.Listener listener) {
        // Exposure is converted to microseconds and clamped to 100..33000: 8_333_333 ns gives 8333
        // µs, and 20_000 ns gives 100 µs. Any exposure of 0 or below forces both knobs to 0 and
        // ignores the requested ISO, which otherwise is clamped to 50..3200.
        long exposureUs = exposureNs <= 0 ? 0L : Math.max(100L, Math.min(33_000L, exposureNs / 1000L));
        int targetIso = exposureNs <= 0 ? 0 : Math.max(50, Math.min(3200, iso));
        int refusals = 0;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            Result result;
            // Local copy of the error text, taken under the same lock as the attempt, so the
            // report describes this attempt and not one run afterwards by another thread.
            String lastError;
            try {
                // Same monitor as the static synchronized setIsoLive and closeShell, so one-shot
                // writes and the live ISO shell never run at the same time.
                synchronized (PivrKnobs.class) {
                    //重试要排队（synchronized）：两条 su 不并发写同一个 sysfs
                    if (generation != GENERATION.get()) {
                        return;
                    }
                    result = attempt(exposureUs, targetIso);
                    lastError = PivrKnobs.lastError;
                }
            } catch (InterruptedException interrupted) {
                return;
            }
            // The su wait can last 20 s, so the generation is checked again before reporting on a
            // request that may have been superseded.
            if (generation != GENERATION.get()) {
                return;
            }
            if (result == Result.UNCHANGED) {
                //内核里已是目标值且早已记下，什么都不要做
                return;
            }
            if (result == Result.OK) {
                // The shutter is shown as a fraction: 8333 µs gives round(1_000_000 / 8333) = 120,
                // shown as 1/120 s.
                String message = exposureUs == 0L
                        ? "已恢复自动曝光"
                        : String.format(Locale.US, "手动快门 1/%d s · ISO %d（已核对）",
                        Math.round(1_000_000d / exposureUs), targetIso);
                report(listener, message);
                return;
            }
            if (result == Result.REFUSED) {
                refusals++;
            }
            //被拒（su 不给 root）多半要人去平板点授权弹窗，拒够次数就不再刷
            if ((result == Result.REFUSED && refusals >= MAX_REFUSALS) || attempt == MAX_ATTEMPTS) {
                report(listener, (exposureUs == 0L
                        ? "恢复自动曝光失败："
                        : "手动快门没有生效：") + lastError);
                return;
            }
            report(listener, "快门写入第 " + attempt + " 次没成功（" + lastError + "），重试中");
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException ignored) {
                return;
            }
        }
    }

    private static void report(CaptureEngine.Listener listener, String message) {
        if (listener != null) {
            listener.onStatus(message);
        }
    }

    /**
     * Reads both knobs first; if they already hold the targets, nothing is written and only the
     * recorded values are updated. Otherwise it runs one su command, waits up to 20 s, and accepts
     * the result only when the echoed read-back matches.
     */
    private static Result attempt(long exposureUs, int targetIso) throws InterruptedException {
        long actualExposure = readKnob("exp_us");
        long actualIso = readKnob("iso");
        if (actualExposure == exposureUs && actualIso == targetIso) {
            // UNCHANGED needs both the kernel and the recorded values to match, so a kernel match
            // not yet recorded still yields OK and a status message.
            boolean unchanged = appliedExposureNs == exposureUs * 1000L && appliedIso == targetIso;
            appliedExposureNs = exposureUs * 1000L;
            appliedIso = targetIso;
            // In automatic mode setIsoLive can no longer be used, so the persistent shell is
            // dropped.
            if (exposureUs == 0L) {
                closeShell();
            }
            return unchanged ? Result.UNCHANGED : Result.OK;
        }
        //写完顺手读回，输出 pivr=exp_us,iso 供核对
        String command = String.format(Locale.US,
                "echo %d > %siso && echo %d > %sexp_us && echo pivr=$(cat %sexp_us),$(cat %siso)",
                targetIso, DIR, exposureUs, DIR, DIR, DIR);
        Result result = Result.RETRY;
        Process process = null;
        try {
            // The command writes ISO before exp_us and stops at the first failed echo; for 8333 µs
            // and ISO 400 the expected read-back is pivr=8333,400.
            process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            boolean done = waitFor(process, 20);
            // Output is read after the wait and only as far as bytes are already available, so
            // after a timeout it may be partial or empty.
            String output = readAll(process.getInputStream());
            if (!done) {
                lastError = "su 超时，请看平板上有没有 Magisk 授权弹窗";
            } else if (process.exitValue() != 0) {
                lastError = "su 退出码 " + process.exitValue() + " " + output.trim();
                result = Result.REFUSED;
            } else if (output.contains("pivr=" + exposureUs + "," + targetIso)) {
                appliedExposureNs = exposureUs * 1000L;
                appliedIso = targetIso;
                if (exposureUs == 0L) {
                    closeShell();
                }
                return Result.OK;
            } else {
                lastError = "读回的值不一致 " + output.trim();
            }
        } catch (IOException ioException) {
            lastError = "没有 root？" + ioException.getMessage();
            result = Result.REFUSED;
        } finally {
            if (process != null) {
                // Destroyed on every path, including a timeout where su may still be waiting.
                process.destroy();
            }
        }
        //没写成：按内核里的实际值记账
        long exposureAfter = readKnob("exp_us");
        // Reached only on failure: the recorded values are resynced from the kernel, with an
        // unreadable knob (-1) counted as 0, so setIsoLive sees whether manual exposure is really
        // active.
        long isoAfter = readKnob("iso");
        appliedExposureNs = Math.max(0L, exposureAfter) * 1000L;
        appliedIso = exposureAfter > 0L ? (int) Math.max(0L, isoAfter) : 0;
        return result;
    }

    /**
     * Reads at most 32 bytes as trimmed ASCII, so "8333\n" gives 8333. A missing file, an empty
     * read or unparsable text gives -1.
     */
    private static long readKnob(String name) {
        try (InputStream in = new FileInputStream(DIR + name)) {
            byte[] buffer = new byte[32];
            int length = in.read(buffer);
            return length <= 0 ? -1L : Long.parseLong(new String(buffer, 0, length, "US-ASCII").trim());
        } catch (Exception exception) {
            return -1L;
        }
    }

    //没有手动曝光时返回 false；已是当前值就什么都不发（返回 true）
    static synchronized boolean setIsoLive(int iso) {
        // Live ISO changes need a manual exposure already applied, because the kernel knob is
        // written alone here and exp_us is left as it is.
        if (appliedExposureNs <= 0) {
            return false;
        }
        // Same 50..3200 clamp as applyWithRetry; a target equal to the recorded ISO sends nothing.
        int target = Math.max(50, Math.min(3200, iso));
        if (target == appliedIso) {
            return true;
        }
        // At most two tries: the first reuses the open shell, and any exception or pivr-fail reply
        // destroys it so the second try starts a fresh su.
        for (int i = 0; i < 2; i++) {
            try {
                //第二轮时会话已被关掉，从头重连
                if (shell == null) {
                    shell = new ProcessBuilder("su").redirectErrorStream(true).start();
                }
                String command = String.format(Locale.US,
                        "echo %d > %siso && echo pivr-ok || echo pivr-fail\n", target, DIR);
                // One command line per request; the shell answers pivr-ok or pivr-fail, and
                // readReply waits up to 3 s for either.
                shell.getOutputStream().write(command.getBytes("UTF-8"));
                shell.getOutputStream().flush();
                //等到应答再返回
                String reply = readReply(shell.getInputStream(), 3000);
                if (reply.contains("pivr-ok")) {
                    appliedIso = target;
                    return true;
                }
            } catch (InterruptedException interrupted) {
                // The shell is dropped because a reply may still arrive and would otherwise be
                // read as the answer to the next command.
                closeShell();
                return false;
            } catch (Exception ignored) {
                //会话失效，下一轮从头重连
            }
            closeShell();
        }
        return false;
    }

    static synchronized void closeShell() {
        Process old = shell;
        if (old != null) {
            old.destroy();
        }
        shell = null;
    }

    //读到应答标记就返回；超时也把读到的交回去
    private static String readReply(InputStream in, int timeoutMs) throws Exception {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[256];
        // Polls available() every 5 ms instead of blocking in read, so the 3 s deadline holds even
        // when su writes nothing.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (System.nanoTime() < deadline) {
            while (in.available() > 0) {
                int length = in.read(buffer);
                if (length <= 0) {
                    return text.toString();
                }
                text.append(new String(buffer, 0, length, "UTF-8"));
            }
            if (text.indexOf("pivr-ok") >= 0 || text.indexOf("pivr-fail") >= 0) {
                return text.toString();
            }
            Thread.sleep(5);
        }
        return text.toString();
    }

    static int appliedIso() {
        return appliedIso;
    }

    //一次性 su，等够 seconds 秒；退出码 0 才算成
    static boolean su(String command, int seconds) {
        Process process = null;
        try {
            process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            return waitFor(process, seconds) && process.exitValue() == 0;
        } catch (Exception exception) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Polls exitValue every 50 ms; it throws IllegalThreadStateException while the process runs.
     * Returns false at the deadline without killing the process, which callers do in their finally
     * blocks.
     */
    private static boolean waitFor(Process process, int seconds) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < deadline) {
            try {
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException stillRunning) {
                Thread.sleep(50);
            }
        }
        return false;
    }

    /**
     * Reads only bytes already available, without blocking, using the platform default charset; on
     * any error it keeps what it has.
     */
    private static String readAll(InputStream in) {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[256];
        try {
            while (in.available() > 0) {
                int length = in.read(buffer);
                if (length <= 0) {
                    break;
                }
                text.append(new String(buffer, 0, length));
            }
        } catch (Exception ignored) {
            //读到哪算哪
        }
        return text.toString();
    }

}
