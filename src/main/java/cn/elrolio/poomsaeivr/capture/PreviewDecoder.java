/*
 * Decodes H.264 EncodedFrame data onto a Surface with MediaCodec for preview. Every change of
 * surface, parameter sets or pause state posts restart to one HandlerThread, which tears down the
 * codec and builds a new one from the stored SPS and PPS as csd-0 and csd-1. Producers call
 * submit, which keeps at most four frames and drops the oldest. On API 23 and later the async
 * callback hands input buffer indices to pump on the handler thread; older APIs use a separate
 * polling thread instead. The lock guards the queue, started, pendingInput, the counters and the
 * stored configuration.
 */
package cn.elrolio.poomsaeivr.capture;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

final class PreviewDecoder {
    interface Listener {
        void onStatus(String message);

        void onVideoSize(int width, int height);
    }

    /**
     * Bound on queued frames; a newer frame pushes out the oldest, so a slow decoder shows recent
     * video instead of falling behind.
     */
    private static final int MAX_QUEUE = 4;

    private final Listener listener;
    private final Object lock = new Object();
    private final ArrayDeque<EncodedFrame> queue = new ArrayDeque<>();

    private HandlerThread thread;
    private Handler handler;
    private MediaCodec decoder;
    private Surface surface;
    private byte[] sps;
    private byte[] pps;
    private int width;
    private int height;
    /**
     * At most one free input buffer index is held, and -1 means none; onInputBufferAvailable sets
     * it and pump consumes it.
     */
    private int pendingInput = -1;
    /**
     * True only between a successful start and a stop or codec error; submit, pump and the polling
     * thread do nothing while it is false.
     */
    private boolean started;
    private volatile boolean paused;
    private long submitted;
    private long rendered;
    private volatile boolean legacyRunning;
    private Thread legacyThread;

    PreviewDecoder(Listener listener) {
        this.listener = listener;
    }

    void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }
        this.paused = paused;
        ensureThread();
        // Pausing stops and releases the codec; resuming rebuilds it from the stored surface and
        // parameter sets.
        handler.post(paused ? this::stopCodec : this::restart);
    }

    boolean isPaused() {
        return paused;
    }

    long renderedFrames() {
        synchronized (lock) {
            return rendered;
        }
    }

    void setSurface(Surface surface) {
        synchronized (lock) {
            // The same reference means no restart; a new Surface rebuilds the codec, and null
            // leaves it stopped because startCodec needs a surface.
            if (this.surface == surface) {
                return;
            }
            this.surface = surface;
        }
        ensureThread();
        handler.post(this::restart);
    }

    void setParameterSets(byte[] sps, byte[] pps, int width, int height) {
        if (sps == null || pps == null || width <= 0 || height <= 0) {
            return;
        }
        synchronized (lock) {
            // Identical parameter sets and size are ignored, so SPS and PPS repeated in the stream
            // do not restart the decoder each time.
            if (this.sps != null
                    && this.pps != null
                    && Arrays.equals(this.sps, sps)
                    && Arrays.equals(this.pps, pps)
                    && this.width == width
                    && this.height == height) {
                return;
            }
            // Copies are stored so later changes to the caller's arrays cannot alter the
            // configuration. Queued frames are dropped because they were encoded for the old
            // configuration.
            this.sps = sps.clone();
            this.pps = pps.clone();
            this.width = width;
            this.height = height;
            queue.clear();
        }
        ensureThread();
        handler.post(this::restart);
    }

    void submit(EncodedFrame frame) {
        if (paused) {
            return;
        }
        if (frame == null || frame.data == null || frame.data.length == 0) {
            return;
        }
        synchronized (lock) {
            // Frames are discarded until a codec is running, so nothing is queued before parameter
            // sets and a surface exist.
            if (!started) {
                return;
            }
            // With four frames queued, a fifth first removes the oldest, keeping the newest four.
            while (queue.size() >= MAX_QUEUE) {
                queue.pollFirst();
            }
            queue.addLast(frame);
            submitted++;
        }
        // On the polling path pump returns at once, since pendingInput stays -1 there; the polling
        // thread takes frames from the queue itself.
        handler.post(this::pump);
    }

    /**
     * Clearing started first makes submit drop frames immediately. The stop is posted before
     * quitSafely, so it still runs on the handler thread before the looper exits.
     */
    void release() {
        synchronized (lock) {
            queue.clear();
            started = false;
            surface = null;
        }
        if (handler != null) {
            handler.post(this::stopCodec);
        }
        if (thread != null) {
            thread.quitSafely();
        }
        thread = null;
        handler = null;
    }

    private void ensureThread() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("poomsae-preview");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Always stops first, so an old codec is released before a new one is built, and a pause that
     * arrived meanwhile leaves it stopped.
     */
    private void restart() {
        stopCodec();
        if (paused) {
            return;
        }
        startCodec();
    }

    private void startCodec() {
        Surface localSurface;
        byte[] localSps;
        byte[] localPps;
        int localWidth;
        int localHeight;
        synchronized (lock) {
            localSurface = surface;
            localSps = sps;
            localPps = pps;
            localWidth = width;
            localHeight = height;
            // Cleared while configuring, so submit drops frames until the new codec has started.
            started = false;
        }
        if (localSurface == null || localSps == null || localPps == null || localWidth <= 0 || localHeight <= 0) {
            return;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, localWidth, localHeight);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(localSps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(localPps));
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The callback must be set before configure for the codec to run asynchronously.
                // Its events arrive on the handler thread, the same thread that runs pump and
                // restart.
                decoder.setCallback((MediaCodec.Callback) asyncCallback(), handler);
            }
            decoder.configure(format, localSurface, null, 0);
            decoder.start();
            synchronized (lock) {
                started = true;
            }
            listener.onStatus("预览解码器就绪 " + localWidth + "x" + localHeight);
            listener.onVideoSize(localWidth, localHeight);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                startLegacyLoop();
            }
        } catch (Exception exception) {
            // On failure the reason is reported and whatever was built is released, leaving the
            // decoder stopped until the next restart.
            listener.onStatus("预览解码器启动失败：" + exception.getMessage());
            stopCodec();
        }
    }

    private void stopCodec() {
        // The polling thread is interrupted and given up to 400 ms to exit before the codec it
        // uses is stopped and released.
        stopLegacyLoop();
        synchronized (lock) {
            started = false;
            pendingInput = -1;
            queue.clear();
        }
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (Exception ignored) {
                //释放路径不能再被异常打断
            }
            try {
                decoder.release();
            } catch (Exception ignored) {
                //释放路径不能再被异常打断
            }
            decoder = null;
        }
    }

    /**
     * Feeds at most one frame per call: the single held index is paired with the oldest queued
     * frame, and the next pass returns because the index is gone. Remaining frames wait for the
     * next onInputBufferAvailable.
     */
    private void pump() {
        MediaCodec current = decoder;
        if (current == null) {
            return;
        }
        while (true) {
            int input;
            EncodedFrame frame;
            synchronized (lock) {
                if (!started || pendingInput < 0 || queue.isEmpty()) {
                    return;
                }
                input = pendingInput;
                pendingInput = -1;
                frame = queue.pollFirst();
            }
            try {
                ByteBuffer buffer = current.getInputBuffer(input);
                // A null buffer consumes both the index and the frame, so that frame is lost.
                if (buffer == null) {
                    continue;
                }
                buffer.clear();
                if (frame.data.length <= buffer.capacity()) {
                    buffer.put(frame.data);
                    current.queueInputBuffer(input, 0, frame.data.length, frame.ptsUs,
                            frame.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    continue;
                }
            } catch (Exception exception) {
                // Any codec failure while feeding marks the decoder stopped until the next
                // restart.
                synchronized (lock) {
                    started = false;
                }
                listener.onStatus("预览解码喂帧失败：" + exception.getMessage());
                return;
            }
            // An oversized frame is skipped, and the buffer goes back empty so the codec does not
            // lose that input slot.
            try {
                //帧放不下，把缓冲空着还回去
                current.queueInputBuffer(input, 0, 0, frame.ptsUs, 0);
            } catch (Exception ignored) {
                //已停
            }
        }
    }

    //API 23 以下没有异步回调：用独立线程轮询 dequeue
    private void startLegacyLoop() {
        stopLegacyLoop();
        legacyRunning = true;
        legacyThread = new Thread(this::legacyLoop, "poomsae-preview19");
        legacyThread.start();
    }

    private void stopLegacyLoop() {
        legacyRunning = false;
        Thread old = legacyThread;
        legacyThread = null;
        if (old != null) {
            old.interrupt();
            try {
                old.join(400);
            } catch (InterruptedException ignored) {
                //释放路径不能再被打断
            }
        }
    }

    /**
     * Each pass releases one ready output buffer without waiting, then feeds the oldest frame into
     * an input buffer, waiting up to 2000 µs for one. The thread exits when the codec is gone,
     * stopped or throws, or when it is interrupted during its 2 ms idle sleep.
     */
    private void legacyLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (legacyRunning) {
            MediaCodec current = decoder;
            if (current == null) {
                return;
            }
            int output;
            try {
                output = current.dequeueOutputBuffer(info, 0);
            } catch (Exception stopped) {
                //解码器已停，线程退场
                return;
            }
            if (output >= 0) {
                // Codec-config output is released without rendering and is not counted in
                // rendered.
                boolean render = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
                try {
                    current.releaseOutputBuffer(output, render);
                } catch (Exception ignored) {
                    //已停
                }
                if (render) {
                    synchronized (lock) {
                        rendered++;
                    }
                }
            } else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                int w = width;
                int h = height;
                try {
                    MediaFormat fmt = current.getOutputFormat();
                    Integer cw = fmt.getInteger(MediaFormat.KEY_WIDTH);
                    Integer ch = fmt.getInteger(MediaFormat.KEY_HEIGHT);
                    if (cw != null) {
                        w = cw;
                    }
                    if (ch != null) {
                        h = ch;
                    }
                } catch (Exception ignored) {
                    //取不到就沿用已知尺寸
                }
                if (w > 0 && h > 0) {
                    listener.onVideoSize(w, h);
                }
            }
            EncodedFrame frame;
            synchronized (lock) {
                if (!started) {
                    return;
                }
                frame = queue.pollFirst();
            }
            if (frame == null) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException interrupted) {
                    return;
                }
                continue;
            }
            int input;
            try {
                input = current.dequeueInputBuffer(2000);
            } catch (Exception stopped) {
                //解码器已停，线程退场
                return;
            }
            // With no input buffer free, the frame goes back to the front, unless new frames have
            // filled the queue meanwhile; in that case it is dropped.
            if (input < 0) {
                synchronized (lock) {
                    if (queue.size() < MAX_QUEUE) {
                        queue.addFirst(frame);
                    }
                }
                continue;
            }
            try {
                @SuppressWarnings("deprecation")
                ByteBuffer[] buffers = current.getInputBuffers();
                ByteBuffer buffer = null;
                // Guards against an index past the deprecated buffer array; a missing or too small
                // buffer is returned empty.
                if (input < buffers.length) {
                    buffer = buffers[input];
                }
                if (buffer != null && frame.data.length <= buffer.capacity()) {
                    buffer.clear();
                    buffer.put(frame.data);
                    current.queueInputBuffer(input, 0, frame.data.length, frame.ptsUs,
                            frame.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                } else {
                    current.queueInputBuffer(input, 0, 0, frame.ptsUs, 0);
                }
            } catch (Exception exception) {
                synchronized (lock) {
                    started = false;
                }
                listener.onStatus("预览解码喂帧失败：" + exception.getMessage());
                return;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private Object asyncCallback() {
        return new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                synchronized (lock) {
                    // Only one index is kept, so a different index still held is queued back empty
                    // before the new one replaces it; otherwise that buffer would never return to
                    // the codec.
                    if (pendingInput >= 0 && pendingInput != index) {
                        try {
                            codec.queueInputBuffer(pendingInput, 0, 0, 0, 0);
                        } catch (Exception ignored) {
                            //已停
                        }
                    }
                    pendingInput = index;
                }
                pump();
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                boolean render = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
                try {
                    codec.releaseOutputBuffer(index, render);
                } catch (Exception ignored) {
                    //关窗瞬间的 surface 失效，挺过去
                }
                if (render) {
                    synchronized (lock) {
                        rendered++;
                    }
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException exception) {
                // After an error the decoder stays stopped, and frames are dropped until a
                // surface, parameter set or pause change triggers restart.
                listener.onStatus("预览解码器错误：" + exception.getDiagnosticInfo());
                synchronized (lock) {
                    started = false;
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                // Falls back to the configured size when the output format lacks a width or
                // height.
                int outputWidth = width;
                int outputHeight = height;
                try {
                    Integer w = format.getInteger(MediaFormat.KEY_WIDTH);
                    Integer h = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if (w != null) {
                        outputWidth = w;
                    }
                    if (h != null) {
                        outputHeight = h;
                    }
                } catch (Exception ignored) {
                    //取不到就沿用已知尺寸
                }
                if (outputWidth > 0 && outputHeight > 0) {
                    listener.onVideoSize(outputWidth, outputHeight);
                }
            }
        };
    }
}
