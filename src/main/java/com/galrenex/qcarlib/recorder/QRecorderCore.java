/*
 * Drives one camera's capture through hardware video and audio encoders on worker threads, feeding
 * encoded samples to a Recorder sink and to an optional stream callback. It has three modes: main
 * recording (one camera channel plus optional audio), sub recording (a second channel whose output
 * goes only to the callback), and merge recording (the camera's merged stream plus optional
 * audio). Each start method opens its capture source first, then creates, configures and starts
 * the encoders and launches polling threads. Each stop method clears a volatile flag, joins the
 * threads, stops the encoders and closes the sources. Main and merge share the recording flag,
 * videoThread, videoEncoder and the audio members, so starting one while the other runs replaces
 * those references.
 */
package com.galrenex.qcarlib.recorder;

import app.recorder.AudioEncoder;
import app.sdk.media.recorder.Recorder;
import app.recorder.VideoEncoder;

import android.media.MediaCodec;
import android.os.SystemClock;

import androidx.annotation.Keep;

import com.galrenex.qcarapi.cb.IQCarVideoEncoderStreamCB;
import com.galrenex.qcarapi.recorder.QCarEncParam;
import com.galrenex.qcarapi.stream.QCarAudio;
import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarapi.util.QCarError;
import com.galrenex.qcarapi.util.QCarLog;
import com.galrenex.qcarlib.utils.RecorderUtil;

import java.nio.ByteBuffer;

public class QRecorderCore {
    /**
     * Used as the tag in every log call made by this class.
     */
    public String logTag = "QRecorderCore";

    /**
     * Configures the main or merge video encoder. For main recording it also gives the camera
     * channel and size; for merge recording it gives only the size.
     */
    public QCarEncParam.EncVideoParam videoParam = null;
    public QCarEncParam.EncVideoParam subVideoParam = null;
    public QCarEncParam.EncAudioParam audioParam = null;

    public VideoEncoder videoEncoder = null;
    public VideoEncoder subEncoder = null;
    public AudioEncoder audioEncoder = null;

    public boolean audioEnabled = false;
    /**
     * -1 means no channel has been set, and startAudioStream logs an error when it is still -1.
     */
    public int audioChannel = -1;
    public QCarAudio audioStream = null;
    public QCarCamera camera = null;
    public Recorder dataSink = null;

    /**
     * Shared by the main video, merge video and audio threads. It is volatile so that their loops
     * on worker threads see a stop method clear it.
     */
    public volatile boolean recording = false;
    /**
     * Kept separate from recording so the sub stream can be stopped without ending main or merge
     * recording.
     */
    public volatile boolean subRecording = false;

    public Thread videoThread = null;
    public Thread subThread = null;
    public Thread audioThread = null;

    /**
     * Static, so every instance uses the same limit. When the sink's sample queue reports more
     * dropped frames than this (for example 301), the camera error callback fires and the drop
     * counter is reset to 0.
     */
    public static int errorThreshold = 300;

    /**
     * Optional; when null, encoded main and sub frames go only to the sink or are released.
     */
    public IQCarVideoEncoderStreamCB encoderStreamCB = null;

    public void setVideoParam(QCarEncParam.EncVideoParam param) {
        this.videoParam = param;
    }

    public void setSubVideoParam(QCarEncParam.EncVideoParam param) {
        this.subVideoParam = param;
    }

    public void setAudioParam(QCarEncParam.EncAudioParam param) {
        this.audioParam = param;
    }

    public void setDataSink(Recorder sink) {
        this.dataSink = sink;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setAudioChannel(int channel) {
        this.audioChannel = channel;
    }

    public void setAudioStream(QCarAudio audioStream) {
        this.audioStream = audioStream;
    }

    public void setCamera(QCarCamera camera) { this.camera = camera; }

    @Keep
    public void registerEncoderStreamCB(IQCarVideoEncoderStreamCB encoderStreamCB) {
        this.encoderStreamCB = encoderStreamCB;
    }

    /**
     * The camera stream is started before the encoder thread, so the thread's first frame reads
     * have a source. The audio stream is opened before startVideoEncoder, which creates the audio
     * encoder and its thread.
     */
    public void startMainRecording() {
        startVideoStream();

        if (audioEnabled) {
            startAudioStream();
        }

        startVideoEncoder();
    }

    /**
     * Clearing the flag ends both the video and audio loops. Each thread is joined before its
     * encoder is stopped, so no encode call is still running when the encoder stops. This method
     * expects startMainRecording to have run, because the thread and encoder references are used
     * without null checks.
     */
    public void stopMainRecording() {
        recording = false;
        try {
            videoThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        videoEncoder.stop();
        stopVideoStream();

        if (audioEnabled) {
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            audioEncoder.stop();
            stopAudioStream();
        }
    }

    /**
     * Does nothing when no camera or video parameters have been set.
     */
    public void stopVideoStream() {
        if (camera != null && videoParam != null) {
            camera.stopVideoStream(videoParam.getChannel());
        }
    }

    public void stopAudioStream() {
        if (audioStream != null) {
            audioStream.closeAudioStream(audioChannel);
        }
    }

    /**
     * Sub recording uses no audio and no sink; its output reaches only encoderStreamCB.
     */
    public void startSubRecording() {
        startSubStream();
        startSubEncoder();
    }

    /**
     * Every reference is null-checked, so this can run before startSubRecording without
     * dereferencing unset members.
     */
    public void stopSubRecording() {
        subRecording = false;
        try {
            if (subThread != null)
                subThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (subEncoder != null) {
            subEncoder.stop();
        }
        stopSubStream();
    }

    public void stopSubStream() {
        if (camera != null && subVideoParam != null) {
            camera.stopSubStream(subVideoParam.getChannel());
        }
    }

    public void stopMergeStream() {
        if (camera != null) {
            camera.stopMergeStream();
        }
    }

    /**
     * Same order as startMainRecording, but it uses the camera's merged stream instead of a single
     * channel.
     */
    public void startMergeRecording() {
        startMergeStream();

        if (audioEnabled) {
            startAudioStream();
        }

        startMergeEncoder();
    }

    /**
     * Same sequence as stopMainRecording, with null checks on the thread and encoder references.
     */
    public void stopMergeRecording() {
        recording = false;
        try {
            if (videoThread != null) {
                videoThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (videoEncoder != null) {
            videoEncoder.stop();
        }
        stopMergeStream();
        if (audioEnabled) {
            try {
                if(audioThread != null) {
                    audioThread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(audioEncoder != null){
                audioEncoder.stop();
            }
            stopAudioStream();
        }
    }

    /**
     * The size is set on the channel before the stream starts.
     */
    public final void startVideoStream() {
        camera.setVideoSize(videoParam.getChannel(), videoParam.getWidth(), videoParam.getHeight());
        camera.startVideoStream(videoParam.getChannel());
    }

    /**
     * The sink receives the encoder as its session, and its muxer is started before the encoder
     * starts and the thread begins producing output. The audio encoder starts afterwards; its
     * thread reads the recording flag that startVideoThread has already set.
     */
    public final void startVideoEncoder() {
        QCarLog.i(QCarLog.LOG_MODULE_RECORDER, logTag, " startVideoEncoder audioEnabled = " + audioEnabled);
        videoEncoder = new VideoEncoder();
        videoEncoder.configure(videoParam);
        dataSink.setSession(videoEncoder);
        dataSink.startMuxer(RecorderUtil.MEDIA_VIDEO_TYPE_MIAN_STRAM);
        videoEncoder.start();
        startVideoThread();
        if (audioEnabled) {
            audioEncoder = new AudioEncoder();
            audioEncoder.configure(audioParam);
            audioEncoder.start();
            startAudioThread();
        }
    }

    /**
     * Only logs when the stream or channel is unset; the call below still runs.
     */
    public final void startAudioStream(){
        if (audioStream == null || audioChannel == -1) {
            QCarLog.e(QCarLog.LOG_MODULE_RECORDER, logTag, " instance of QCarAudio not set or audioChannel not set, please set it before start audio stream");
        }
        audioStream.startAudioStream(audioChannel);
    }

    public final void startAudioThread() {
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Timestamps passed to encode are measured from this thread's start, not from the
                // video thread's start.
                long startWhen = SystemClock.elapsedRealtimeNanos();

                while (recording) {

                    byte[] frame = audioStream.getAudioBuffer(audioChannel);
                    // When no audio data is ready, the loop sleeps 10 ms before polling again
                    // instead of spinning.
                    if (frame == null) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                        continue;
                    }

                    AudioEncoder.OutputBuffer output =
                            audioEncoder.encode(frame, elapsedMicros(startWhen));
                    handleOutput(output);
                }
            }

            public final void handleOutput(AudioEncoder.OutputBuffer output) {
                if (output == null) {
                    return;
                }
                // The format-change result registers the audio track with the muxer and marks the
                // sink running. Negative indexes other than this one are ignored.
                if (output.getIndex() == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    dataSink.addMuxerFormat(output.getFormat(), RecorderUtil.MediaDataType.AUDIO_DATA_TYPE.ordinal());
                    dataSink.setRunning(true);
                }
                else if (output.getIndex() >= 0) {
                    // Only save data while the muxer is running
                    if (!dataSink.isRunning()) {
                        return;
                    }

                    // Passes false here, where both video paths pass true.
                    dataSink.getSampleQueue().addFrame(output.getBuffer(), output.getInfo(), false);

                    audioEncoder.releaseOutputBuffer(output.getIndex());
                }
            }
        });
        // The flag is set before the thread starts. Stop methods clear it and then join, and this
        // loop sees that and exits, even when the stop comes before the loop begins.
        recording = true;
        audioThread.start();
    }

    public final void startSubEncoder() {
        subEncoder = new VideoEncoder();
        subEncoder.configure(subVideoParam);
        subEncoder.start();
        startSubThread();
    }

    public final void startSubStream() {
        camera.setSubStreamSize(subVideoParam.getChannel(), subVideoParam.getWidth(), subVideoParam.getHeight());
        camera.startSubStream(subVideoParam.getChannel());
    }

    public final void startSubThread() {
        subThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Starting at -1 means the first frame, with any ID of 0 or above, is accepted.
                long lastFrameId = -1;

                long startWhen = SystemClock.elapsedRealtimeNanos();

                ByteBuffer buffer = null;
                // When isDone is false, the next pass reuses the input buffer already taken from
                // the encoder instead of requesting another one.
                boolean isDone = true;

                while (subRecording) {
                    if(isDone) {
                        buffer = subEncoder.getInputBuffer();
                    }

                    // When the encoder has no free input buffer, the camera read is skipped, but
                    // encode is still called with the null buffer.
                    if (buffer != null) {
                        buffer.clear();
                        QCarCamera.FrameInfo frameInfo = camera.getSubFrameInfo(subVideoParam.getChannel(), buffer);
                        // A null frame, or an ID not greater than the last one (for example, last
                        // 41 and got 41), counts as a timeout. The loop retries with the same
                        // buffer and does not encode.
                        if (frameInfo == null || frameInfo.frameID <= lastFrameId) {
                            QCarLog.e(QCarLog.LOG_MODULE_RECORDER, logTag, " Get Sub Frame Time Out");
                            isDone = false;
                            continue;
                        }
                        lastFrameId = frameInfo.frameID;
                    }
                    isDone = true;

                    // Each pass hands at most one input frame to the encoder and handles at most
                    // one output result.
                    handleOutput(subEncoder.encode(buffer, elapsedMicros(startWhen)));
                }
            }

            public final void handleOutput(VideoEncoder.OutputResult result) {
                if (result == null) {
                    return;
                }

                // The format change is ignored because sub output has no muxer. Every valid output
                // buffer is released whether or not a callback is registered.
                if (result.getIndex() != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && result.getIndex() >= 0) {
                    if(encoderStreamCB != null){
                        encoderStreamCB.subEncoderStreamCB(
                                subVideoParam.getCsiphyNum(),
                                subVideoParam.getChannel(),
                                result.getBuffer(),
                                result.getInfo()
                        );
                    }
                    subEncoder.releaseOutputBuffer(result.getIndex());
                }
            }
        });
        // Set before start so the loop runs from its first check; stopSubRecording clears it and
        // then joins.
        subRecording = true;
        subThread.start();
    }

    public final void startVideoThread() {
        videoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long lastFrameId = -1;

                long startWhen = SystemClock.elapsedRealtimeNanos();

                ByteBuffer buffer = null;
                boolean isDone = true;

                while (recording) {
                    if (isDone) {
                        buffer = videoEncoder.getInputBuffer();
                    }

                    if (buffer != null) {
                        buffer.clear();
                        // Reads the next main-channel frame into the encoder's input buffer; the
                        // same ID rule as the sub thread keeps stale or repeated frames out.
                        QCarCamera.FrameInfo frameInfo = camera.getVideoFrameInfo(videoParam.getChannel(), buffer);
                        if (frameInfo == null || frameInfo.frameID <= lastFrameId) {
                            QCarLog.e(QCarLog.LOG_MODULE_RECORDER, logTag, " Get Video Frame Time Out");
                            isDone = false;
                            continue;
                        }
                        lastFrameId = frameInfo.frameID;
                    }
                    isDone = true;

                    handleOutput(videoEncoder.encode(buffer, elapsedMicros(startWhen)));
                }
            }

            public final void handleOutput(VideoEncoder.OutputResult result) {
                if (result == null) {
                    return;
                }

                // The video format-change result adds the video track to the muxer and marks the
                // sink running. The audio handler does the same for its own track.
                if (result.getIndex() == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    dataSink.addMuxerFormat(result.getFormat(), RecorderUtil.MediaDataType.VIDEO_DATA_TYPE.ordinal());
                    dataSink.setRunning(true);
                }
                else if (result.getIndex() >= 0) {
                    // The callback receives each encoded buffer before it is queued to the sink,
                    // and even while the sink is not yet running.
                    if(encoderStreamCB != null){
                        encoderStreamCB.videoEncoderStreamCB(
                                videoParam.getCsiphyNum(),
                                videoParam.getChannel(),
                                result.getBuffer(),
                                result.getInfo()
                        );
                    }
                    // The buffer is queued and released only while the sink is running.
                    if(dataSink.isRunning()){
                        dataSink.getSampleQueue().addFrame(result.getBuffer(), result.getInfo(), true);
                        videoEncoder.releaseOutputBuffer(result.getIndex());
                    }

                    // The drop count is checked after every valid output. Reporting the error
                    // resets the count to 0, so the next report needs more than errorThreshold new
                    // drops.
                    if(dataSink.getSampleQueue().getDropped() > errorThreshold &&
                          QCarCamera.getOnErrorCB() != null){
                        QCarCamera.getOnErrorCB().onError(QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY,
                                QCarError.QCAR_ERROR_CODE_SDCARD_WRITE_VIDEO_LOST,
                                QCarError.getErrTextByCode(QCarError.QCAR_ERROR_CODE_SDCARD_WRITE_VIDEO_LOST).getBytes(),
                                videoParam.getCsiphyNum(),
                                videoParam.getChannel());
                        dataSink.getSampleQueue().setDropped(0);
                    }
                }
            }
        });
        recording = true;
        videoThread.start();
    }

    /**
     * The merged stream takes only a size; no channel is passed.
     */
    public final void startMergeStream() {
        camera.setMergeStreamSize(videoParam.getWidth(), videoParam.getHeight());
        camera.startMergeStream();
    }

    /**
     * Mirrors startVideoEncoder, but starts the muxer with the merge stream type and launches the
     * merge thread.
     */
    public final void startMergeEncoder() {
        videoEncoder = new VideoEncoder();
        videoEncoder.configure(videoParam);
        dataSink.setSession(videoEncoder);
        dataSink.startMuxer(RecorderUtil.MEDIA_VIDEO_TYPE_MERGE_STREAM);
        videoEncoder.start();
        startMergeThread();
        if (audioEnabled) {
            audioEncoder = new AudioEncoder();
            audioEncoder.configure(audioParam);
            audioEncoder.start();
            startAudioThread();
        }
    }

    public final void startMergeThread() {
        videoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long startWhen = SystemClock.elapsedRealtimeNanos();

                ByteBuffer buffer = null;
                boolean isDone = true;

                // There is no frame ID check here; only a null frame counts as missing.
                while (recording) {
                    if (isDone)
                        buffer = videoEncoder.getInputBuffer();

                    if (buffer != null) {
                        buffer.clear();
                        QCarCamera.FrameInfo frameInfo = camera.getMergeStreamFrameInfo(buffer);
                        // After a missing frame the loop sleeps 60 ms and retries with the same
                        // input buffer.
                        if (frameInfo == null) {
                            try {
                                Thread.sleep(60);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }

                            isDone = false;
                            continue;
                        }
                    }
                    isDone = true;

                    handleOutput(videoEncoder.encode(buffer, elapsedMicros(startWhen)));
                }
            }

            public final void handleOutput(VideoEncoder.OutputResult result) {
                if (result == null) {
                    return;
                }

                // Same handling as the main video thread, except that no stream callback is
                // invoked.
                if (result.getIndex() == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    dataSink.addMuxerFormat(result.getFormat(), RecorderUtil.MediaDataType.VIDEO_DATA_TYPE.ordinal());
                    dataSink.setRunning(true);
                }
                else if (result.getIndex() >= 0) {
                    if(dataSink.isRunning()){
                        dataSink.getSampleQueue().addFrame(result.getBuffer(), result.getInfo(), true);
                        videoEncoder.releaseOutputBuffer(result.getIndex());
                    }

                    if(dataSink.getSampleQueue().getDropped() > errorThreshold &&
                       QCarCamera.getOnErrorCB() != null){
                        QCarCamera.getOnErrorCB().onError(QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY,
                                QCarError.QCAR_ERROR_CODE_SDCARD_WRITE_VIDEO_LOST,
                                QCarError.getErrTextByCode(QCarError.QCAR_ERROR_CODE_SDCARD_WRITE_VIDEO_LOST).getBytes(),
                                videoParam.getCsiphyNum(),
                                videoParam.getChannel());
                        dataSink.getSampleQueue().setDropped(0);
                    }
                }
            }
        });
        recording = true;
        videoThread.start();
    }

    // Microseconds elapsed since startWhen, offset by 132
    public final long elapsedMicros(long startWhen) {
        // Example: if startWhen is 1,000,000,000 ns and the clock now reads 1,005,000,000 ns, the
        // result is 5,000,000 / 1000 + 132 = 5132 µs. Integer division drops any sub-microsecond
        // remainder.
        return 132 + (SystemClock.elapsedRealtimeNanos() - startWhen) / 1000;
    }
}
