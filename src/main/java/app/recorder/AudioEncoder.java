/*
 * Wraps a MediaCodec audio encoder that is fed and drained synchronously, one chunk at a time.
 * configure builds the format from the encoder parameters and creates the codec, start must follow
 * before encode is used, and stop releases the codec and clears it, so configure has to run again
 * after it. Each encode call queues one input chunk and hands back at most one output buffer,
 * which the caller holds until it passes that index to releaseOutputBuffer.
 */
package app.recorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.galrenex.qcarapi.recorder.QCarEncParam;
import com.galrenex.qcarapi.util.QCarLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder {

	public String tag = "QAudioCodec";
	
	public MediaCodec codec = null;
	public int timeoutUs = 5000;

	static public int sampleBits = 32; // bits per sample, used to size the encoder input buffer

	public void configure(QCarEncParam.EncAudioParam param) {
		MediaFormat mediaFormat = MediaFormat.createAudioFormat(param.getMineType(),
				param.getSampleRate(), param.getChannels());
		
		mediaFormat.setInteger(param.getProfile(),
				param.getProfileLevel());
		
		if (1 == param.getChannels()) {
			mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
		} else if (2 == param.getChannels()) {
			mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
		} else if (4 == param.getChannels()) {
			mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, 60);
		}
		       
        // Sized as 1024 samples per channel at sampleBits, e.g. stereo gives 1024 * 2 * 32 / 8 =
        // 8192 bytes per input chunk.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
        		1024 * param.getChannels() * sampleBits / 8);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT,
        		param.getChannels());
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE,
        		param.getBitRate());

		try {
			codec = MediaCodec.createEncoderByType(param.getMineType());
		} catch (IOException e) {
			e.printStackTrace();
		}

		QCarLog.d(QCarLog.LOG_MODULE_RECORDER, tag, "mediaFormat = " + mediaFormat);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}
	
	public OutputBuffer encode(byte[] data, long pts) {
		OutputBuffer outputBuffer = null;
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		ByteBuffer[] inputBuffers = codec.getInputBuffers();
		ByteBuffer[] outputBuffers = codec.getOutputBuffers();

		// Waits up to timeoutUs, 5 ms, for a free input slot; if none comes, this chunk is not
		// queued.
		int inputIndex = codec.dequeueInputBuffer(timeoutUs);
		if (inputIndex >= 0) {
			ByteBuffer inputBuffer = inputBuffers[inputIndex];
			inputBuffer.clear();
			inputBuffer.put(data);
			codec.queueInputBuffer(inputIndex, 0, data.length, pts, 0);
		}

		int outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);

		// A format change returns a result with a negative index and only the format set, so it
		// must not be passed to releaseOutputBuffer.
		if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			outputBuffer = new OutputBuffer(outputIndex, codec.getOutputFormat());
		} else if (outputIndex >= 0) {
			ByteBuffer outBuffer = outputBuffers[outputIndex];
			QCarLog.d(QCarLog.LOG_MODULE_RECORDER, tag, " encoder thread buffer size = " + bufferInfo.size);

			// Empty outputs are given back here, so the caller only sees buffers with data; a
			// returned data buffer stays held by the codec until released.
			if (bufferInfo.size != 0) {
                outputBuffer = new OutputBuffer(outputIndex, outBuffer, bufferInfo);
			} else {
				codec.releaseOutputBuffer(outputIndex, false);
			}
		}
		// Null means no output was ready within the timeout or the codec reported another
		// informational code.
		return outputBuffer;
	}

	public void releaseOutputBuffer(int outputIndex) {
        codec.releaseOutputBuffer(outputIndex, false);
	}

	public void start() {
		if (codec != null) {
			codec.start();
		}
	}

	public void stop() {
		if (codec != null) {
			codec.stop();
			codec.release();
			codec = null;
		}
	}

	public class OutputBuffer {
		public int index;
		public ByteBuffer buffer;
		public MediaFormat format;
		public MediaCodec.BufferInfo info;

		public OutputBuffer(int index, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            this.index = index;
			this.buffer = buffer;
			this.info = info;
		}

		public OutputBuffer(int index, MediaFormat format) {
            this.index = index;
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
