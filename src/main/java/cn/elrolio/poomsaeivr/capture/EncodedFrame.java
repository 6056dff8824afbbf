package cn.elrolio.poomsaeivr.capture;

/** One encoded access unit. */
final class EncodedFrame {
    final byte[] data;
    final long ptsUs;    // presentation time, microseconds
    final boolean keyFrame;

    EncodedFrame(byte[] data, long ptsUs, boolean keyFrame) {
        this.data = data;
        this.ptsUs = ptsUs;
        this.keyFrame = keyFrame;
    }
}
