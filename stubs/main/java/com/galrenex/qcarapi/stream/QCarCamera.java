/*
 * Stand-in for the car camera driver, a device that is not rebuilt here. It keeps only the
 * members that the SDK calls and makes synthetic frames in place of the camera's.
 */
package com.galrenex.qcarapi.stream;

import androidx.annotation.Keep;

import com.galrenex.qcarapi.util.QCarError;

import java.nio.ByteBuffer;

/**
 * One camera on one CSI port with INPUT_NUM inputs. Main, sub and preview streams are kept per
 * channel, a channel being the input it shows; the merged stream shows them all. A started
 * stream hands out one YUV420 frame per call at FRAME_RATE, frameID rising from 1, and
 * null while it is stopped or its input is unplugged. A frame's first four bytes hold its
 * frameID (big endian); the luma is bright in the upper half and dark in the lower, and the
 * chroma is neutral.
 */
@Keep
public class QCarCamera {
    public static final int YUV420_NV12 = 1;
    public static final int YUV420_NV21 = 2;
    public static final int INPUT_NUM = 4;
    public static final int FRAME_RATE = 30;

    public static QCarError.OnErrorCB onErrorCB = null;

    public int csiNum;
    /**
     * What is plugged into each input; an unplugged input gives no frames.
     */
    public boolean[] inputConnected = {true, true, true, true};
    /**
     * A removed camera gives no frames and fails detection.
     */
    public boolean removed = false;

    public Stream[] mainStreams = new Stream[INPUT_NUM];
    public Stream[] subStreams = new Stream[INPUT_NUM];
    public Stream[] previewStreams = new Stream[INPUT_NUM];
    public Stream mergeStream = new Stream();

    @Keep
    public static class FrameInfo {
        public long frameID;
    }

    public class Stream {
        public int width = 1280;
        public int height = 720;
        public int colorFormat = YUV420_NV12;
        public boolean started = false;
        public long frameID = 0;
        public long nextFrameNs = 0;

        public synchronized void start() {
            started = true;
            frameID = 0;
        }

        public synchronized FrameInfo nextFrame(boolean connected, ByteBuffer buffer) {
            if (!started || removed || !connected) {
                return null;
            }
            long waitNs = nextFrameNs - System.nanoTime();
            if (waitNs > 0) {
                try {
                    Thread.sleep(waitNs / 1000000L, (int) (waitNs % 1000000L));
                } catch (InterruptedException e) {
                    return null;
                }
            }
            nextFrameNs = Math.max(nextFrameNs, System.nanoTime()) + 1000000000L / FRAME_RATE;

            FrameInfo info = new FrameInfo();
            info.frameID = ++frameID;
            int lumaSize = width * height;
            int count = Math.min(buffer.remaining(), lumaSize * 3 / 2);
            for (int i = 0; i < count; i++) {
                byte value;
                if (i < 4) {
                    value = (byte) (info.frameID >>> (8 * (3 - i)));
                } else if (i < lumaSize) {
                    value = (byte) (i / width < height / 2 ? 200 : 50);
                } else {
                    value = (byte) 128;
                }
                buffer.put(value);
            }
            return info;
        }
    }

    public QCarCamera(int csiNum) {
        this.csiNum = csiNum;
        for (int i = 0; i < INPUT_NUM; i++) {
            mainStreams[i] = new Stream();
            subStreams[i] = new Stream();
            previewStreams[i] = new Stream();
        }
    }

    public static QCarError.OnErrorCB getOnErrorCB() {
        return onErrorCB;
    }

    /**
     * Where an app registers the callback that every part of the SDK reports its errors to.
     */
    public static void setOnErrorCB(QCarError.OnErrorCB cb) {
        onErrorCB = cb;
    }

    public int getCsiNum() {
        return csiNum;
    }

    /**
     * Fills status with what is plugged into the first inputNum inputs; 0, or
     * QCAR_ERROR_CODE_CAMERA_REMOVED for a removed camera.
     */
    public int detectCamInputStatus(boolean[] status, int inputNum) {
        if (removed) {
            return QCarError.QCAR_ERROR_CODE_CAMERA_REMOVED;
        }
        for (int i = 0; i < inputNum; i++) {
            status[i] = inputConnected[i];
        }
        return 0;
    }

    public void setVideoSize(int channel, int width, int height) {
        mainStreams[channel].width = width;
        mainStreams[channel].height = height;
    }

    public void startVideoStream(int channel) {
        mainStreams[channel].start();
    }

    public void stopVideoStream(int channel) {
        mainStreams[channel].started = false;
    }

    public FrameInfo getVideoFrameInfo(int channel, ByteBuffer buffer) {
        return mainStreams[channel].nextFrame(inputConnected[channel], buffer);
    }

    public void setSubStreamSize(int channel, int width, int height) {
        subStreams[channel].width = width;
        subStreams[channel].height = height;
    }

    public void startSubStream(int channel) {
        subStreams[channel].start();
    }

    public void stopSubStream(int channel) {
        subStreams[channel].started = false;
    }

    public FrameInfo getSubFrameInfo(int channel, ByteBuffer buffer) {
        return subStreams[channel].nextFrame(inputConnected[channel], buffer);
    }

    public void setMergeStreamSize(int width, int height) {
        mergeStream.width = width;
        mergeStream.height = height;
    }

    public void startMergeStream() {
        mergeStream.start();
    }

    public void stopMergeStream() {
        mergeStream.started = false;
    }

    public FrameInfo getMergeStreamFrameInfo(ByteBuffer buffer) {
        return mergeStream.nextFrame(true, buffer);
    }

    public void setPreviewStreamColorFormat(int channel, int format) {
        previewStreams[channel].colorFormat = format;
    }

    public int getPreviewStreamColorFormat(int channel) {
        return previewStreams[channel].colorFormat;
    }

    public void setPreviewStreamSize(int channel, int width, int height) {
        previewStreams[channel].width = width;
        previewStreams[channel].height = height;
    }

    public void startPreviewStream(int channel) {
        previewStreams[channel].start();
    }

    public void stopPreviewStream(int channel) {
        previewStreams[channel].started = false;
    }

    public FrameInfo getPreviewFrameInfo(int channel, ByteBuffer buffer) {
        return previewStreams[channel].nextFrame(inputConnected[channel], buffer);
    }
}
