/*
 * Wraps an Android MediaCodec video encoder that is fed through its own input buffers and drained
 * one output buffer at a time. The order is configure, then start, then a loop of getInputBuffer,
 * filling that buffer, and encode, with releaseOutputBuffer for each buffer result; stop releases
 * the codec. The index from getInputBuffer is kept in a field that encode then queues, so the two
 * calls share state and must alternate on one thread. applyParams can ask the running codec for a
 * sync frame.
 */
package app.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.galrenex.qcarapi.recorder.QCarEncParam;
import com.galrenex.qcarapi.util.QCarLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {
    public String tag = "QVideoCodec";
    public MediaCodec codec = null;

    /**
     * Timeout in microseconds for both dequeue calls, so each waits up to 5 ms.
     */
    public int timeoutUs = 5000;
    public int inputIndex = -1;
    public QCarEncParam.EncVideoParam param = null;
    public Bundle params;

    public VideoEncoder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            params = new Bundle();
            // MediaCodec expects the value 0 for this key; applyParams sends the bundle to request
            // a sync frame at once.
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        }
    }

    public QCarEncParam.EncVideoParam getParam(){
        return param;
    }

    public void configure(QCarEncParam.EncVideoParam param ) {
        this.param = param;
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                param.getEncoderMineType(), param.getWidth(), param.getHeight());

        // -1 selects the YUV420 semi-planar input layout; any other value goes to the codec as is.
        if (param.getKeyColorFormat() == -1) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        } else {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, param.getKeyColorFormat());
        }
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, param.getBitrate());
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, param.getKeyFrameRate());
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, param.getKeyIFrameInterval());
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, param.getBitrateMode());
        try {
            codec = MediaCodec.createEncoderByType(param.getEncoderMineType());
        } catch (IOException e) {
            e.printStackTrace();
        }
        QCarLog.i(QCarLog.LOG_MODULE_RECORDER, tag, "mediaFormat = " + mediaFormat);
        // Encoder flag with no surface or crypto, so input arrives through byte buffers, which
        // getInputBuffer and encode rely on.
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }


    public ByteBuffer getInputBuffer() {
        // A negative index means no buffer was free within timeoutUs; it stays in inputIndex, so
        // the next encode queues nothing.
        inputIndex = codec.dequeueInputBuffer(timeoutUs);
        if (inputIndex < 0) {
            QCarLog.d(QCarLog.LOG_MODULE_RECORDER, tag, " video dequeueInputBuffer failed currentIndex = " + inputIndex);
            return null;
        } else
            return codec.getInputBuffer(inputIndex);

    }

    public OutputResult encode(ByteBuffer data, long pts) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        OutputResult result = null;
        // data is not copied: only its capacity is used as the byte count from offset 0, so the
        // frame must already be in the buffer from getInputBuffer. Example: a 1280x720 NV12 frame
        // gives a capacity of 1382400.
        if (inputIndex >= 0 && data != null) {
            codec.queueInputBuffer(inputIndex, 0, data.capacity(), pts, 0);
        }
        // Only one output buffer is drained per call. The result is null on timeout, on other info
        // codes and on a zero-size buffer, which goes straight back to the codec.
        int index = codec.dequeueOutputBuffer(info, timeoutUs);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // This result carries the new output format and no buffer; its index is negative and
            // must not be released.
            result = new OutputResult(index, codec.getOutputFormat());
        } else if (index >= 0) {
            ByteBuffer outBuffer = codec.getOutputBuffer(index);
            QCarLog.d(QCarLog.LOG_MODULE_RECORDER, tag, " encoder thread buffer size = " + info.size
                    + " csiNum = " + getParam().getCsiphyNum()
                    + " channel = " + getParam().getChannel());
            if (info.size != 0) {
                // The caller owns this index until it passes it to releaseOutputBuffer; the buffer
                // contents are valid only until then.
                result = new OutputResult(index, outBuffer, info);
            } else {
                codec.releaseOutputBuffer(index, false);
            }
        }
        return result;
    }

    public void releaseOutputBuffer(int index) {
        codec.releaseOutputBuffer(index, false);
    }

    public void applyParams(){
        if (codec != null)
            codec.setParameters(params);
    }

    public void start(){
        if( null != codec){
            codec.start();
        }
    }

    /**
     * After this, start and applyParams do nothing, and configure must run again to create a new
     * codec.
     */
    public void stop() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

    }


    /**
     * A buffer result has buffer and info set, and a format-change result has only format set.
     */
    public class OutputResult {
        public int index;
        public ByteBuffer buffer;
        public MediaCodec.BufferInfo info;
        public MediaFormat format;

        public OutputResult(int index, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            this.index = index;
            this.buffer = buffer;
            this.info = info;
        }

        public OutputResult(int index, MediaFormat format ){
            this.index= index;
            this.format = format;
        }

        public int getIndex() {
            return index;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public MediaFormat getFormat() {
            return format;
        }

        public MediaCodec.BufferInfo getInfo() {
            return info;
        }
    }
}
