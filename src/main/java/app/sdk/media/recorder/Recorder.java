/*
 * Writes encoded audio and video samples into a series of MediaMuxer files on one looper thread.
 * Public calls such as startMuxer, addMuxerFormat, setCollision and stopMuxer only post numbered
 * messages to the MuxerThread handler, so the muxer work in this class runs in order on that
 * thread. Once the tracks are added and the muxer has started, each write message reads one frame
 * from the FrameBuffer, writes it and posts the next write, forming a self-repeating chain. Size
 * or time checks mark a cut as pending. The next video key frame then closes the file, reports its
 * path and opens the next normal or lock file.
 */
package app.sdk.media.recorder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.galrenex.qcarapi.cb.IQCarRecorderVideoPathCB;
import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarapi.util.QCarError;
import com.galrenex.qcarapi.util.QCarLog;
import com.galrenex.qcarlib.utils.PathUtil;
import com.galrenex.qcarlib.utils.RecorderUtil;

import app.recorder.CollisionWriter;
import app.recorder.FrameBuffer;
import app.recorder.VideoEncoder;
import app.sdk.media.api.Recordable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fields are public and shared between caller threads and the MuxerThread, which reads and writes
 * many of them.
 */
public class Recorder implements Recordable {
    public static String LOG_TAG = "QMediaMuxer";

    public Context context = null;
    public VideoEncoder session = null;
    public IQCarRecorderVideoPathCB pathCallback = null;
    public CollisionWriter collisionWriter = null;

    /**
     * Set in case 4 from the format message and reused by switchFile to add the same tracks to
     * each later file.
     */
    public MediaFormat videoFormat;
    public MediaFormat audioFormat;
    /**
     * Cut threshold for normal files. It counts bytes when segmentMode is not 1 and milliseconds
     * of SystemClock.elapsedRealtime when it is 1. For example, mode 1 with 60000 cuts after more
     * than 60 s.
     */
    public int fileCutThreshold;
    public int segmentMode = 0;

    /**
     * The same pair of settings for lock files, read by checkLockSegment and set only through
     * configure.
     */
    public int lockFileCutThreshold = 0;
    public int lockSegmentMode = 0;

    /**
     * lockMode chooses lock paths in openMuxer and switchFile, and checkLockSegment clears it once
     * the lock threshold is passed. lockSwitchPending makes the write loop mark a cut on the next
     * sample.
     */
    public boolean lockMode = false;
    public boolean lockSwitchPending = false;

    /**
     * baseTime is subtracted from each sample timestamp so that each file starts near zero. The
     * stop message sets stopped to true, and stopMuxer polls it.
     */
    public long baseTime = 0;
    public long lastSampleTimeUs = 0;
    public boolean stopped = false;

    /**
     * Set only by setRunning and cleared by stopMuxer; no handler code reads it.
     */
    public boolean running = false;
    public boolean audioEnabled = false;

    /**
     * File type remembered by openMuxer so that switchFile asks for paths of the same type.
     */
    public int streamType = 0;

    public FrameBuffer sampleQueue;
    public MuxerThread muxerThread;
    public MediaMuxer muxer = null;

    /**
     * Track indices returned by MediaMuxer.addTrack for the current file; switchFile reassigns
     * them for each new file.
     */
    public int videoTrack = 0;
    public int audioTrack = 0;

    /**
     * The queue gets this recorder as its callback, so its setCollision calls come back here; the
     * muxer thread is started before any message can be sent.
     */
    public Recorder(Context context) {
        this.context = context;
        sampleQueue = new FrameBuffer();
        sampleQueue.setCallback(this);
        muxerThread = new MuxerThread();
        muxerThread.start();
        // Spins with Thread.yield until the new thread has created the handler; handler is
        // volatile, so that write becomes visible here.
        while (muxerThread.handler == null) {
            Thread.yield();
        }
        stopped = false;
    }

    public void setSession(VideoEncoder session) {
        this.session = session;
    }

    public VideoEncoder getSession() {
        return this.session;
    }

    public void setPathCallback(IQCarRecorderVideoPathCB pathCallback) {
        this.pathCallback = pathCallback;
    }

    public void setFileCutThreshold(int fileCutThreshold) {
        this.fileCutThreshold = fileCutThreshold;
    }

    public void setSegmentMode(int mode) {
        this.segmentMode = mode;
    }

    /**
     * Enabling lock mode also sets lockSwitchPending, so the first sample written afterwards marks
     * a cut and the next key frame opens a lock file. Disabling clears both.
     */
    public void configure(boolean lockMode, int lockSegMode, int lockThreshold) {
        this.lockMode = lockMode;
        this.lockSwitchPending = lockMode;
        this.lockFileCutThreshold = lockThreshold;
        this.lockSegmentMode = lockSegMode;
    }

    /**
     * The flag also decides whether case 4 waits for an audio track before starting the muxer, and
     * whether switchFile adds one.
     */
    public void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
        sampleQueue.setCollisionMode(enabled);
    }

    public boolean isRunning() {
        return this.running;
    }

    public void setRunning(boolean state) {
        this.running = state;
    }

    public FrameBuffer getSampleQueue() {
        return this.sampleQueue;
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public void setCollision() {
        // Nothing happens until the queue reports ready.
        if (!sampleQueue.isReady()) {
            return;
        }
        if (collisionWriter != null && collisionWriter.isRunning()) {
            // The buffer calls here again once its snapshot is complete, and the writer starts.
            if (collisionWriter.getState() == Thread.State.NEW && !sampleQueue.getSnapshot().isEmpty()) {
                collisionWriter.start();
            }
            return;
        }
        // A fresh writer is made only when none exists or the old one is no longer running, and
        // the queue is switched to snapshot mode for it.
        collisionWriter = new CollisionWriter(this, audioEnabled);
        sampleQueue.setSnapshotMode(true);
        // Message 5 is only logged by the handler; the writer is started by the branch above once
        // the snapshot is filled.
        if (muxerThread.handler != null) {
            Message message = new Message();
            message.what = 5;
            muxerThread.handler.sendMessage(message);
        }
    }

    @Override
    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    @Override
    public MediaFormat getAudioFormat() {
        return audioFormat;
    }

    @Override
    public void addMuxerFormat(MediaFormat format, int mediaDataType) {
        if (muxerThread.handler != null) {
            Message message = new Message();
            // arg1 carries the media type ordinal, which case 4 matches against
            // RecorderUtil.MediaDataType.
            message.what = 4;
            message.obj = format;
            message.arg1 = mediaDataType;
            muxerThread.handler.sendMessage(message);
        }
    }

    @Override
    public void startMuxer(int streamType) {
        QCarLog.i(QCarLog.LOG_MODULE_RECORDER, LOG_TAG, "startMuxer streamType = " + streamType);
        if (muxerThread.handler != null) {
            Message message = new Message();
            // The stream type travels boxed in obj and is unboxed by the int cast in case 1.
            message.what = 1;
            message.obj = streamType;
            muxerThread.handler.sendMessage(message);
        }
    }

    @Override
    public void stopMuxer() {
        QCarLog.i(QCarLog.LOG_MODULE_RECORDER, " stopMuxter");
        // running is cleared and the queue marked stopped before the stop message is posted.
        running = false;
        int attempts = 0;

        sampleQueue.setStopped(true);
        if (muxerThread.handler != null) {
            Message message = new Message();
            message.what = 3;
            muxerThread.handler.sendMessage(message);
        }

        // wait up to ten rounds for the muxer thread to finish stopping
        while (!stopped) {
            // Ten sleeps of 200 ms give about two seconds; after that the method returns whether
            // or not the muxer thread has set stopped.
            if (attempts++ < 10) {
                QCarLog.w(QCarLog.LOG_MODULE_RECORDER, "Handel Looper processing ...");
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
    }

    /**
     * Owns the Looper and handler on which the muxer messages run; pathUtil, currentPath and the
     * segment counters are updated by its handler code.
     */
    public class MuxerThread extends Thread {
        public volatile Handler handler;
        public Lock lock;
        /**
         * Counts the 10 ms waits in case 4 and is reset for each format message.
         */
        public int retryCount;

        public PathUtil pathUtil;
        public String currentPath;

        /**
         * segmentBytes holds either a byte count or elapsed milliseconds, depending on the mode of
         * the check that last wrote it. segmentStartTime is the elapsedRealtime at which the
         * current count began.
         */
        public long segmentBytes = 0;
        public long segmentStartTime = 0;

        public MuxerThread() {
            handler = null;
            lock = new ReentrantLock();
            retryCount = 0;
        }

        @Override
        public void run() {
            Looper.prepare();
            // handler stays null until this line runs on the new thread; the constructor waits for
            // it, so that no message is dropped by the senders' null checks.
            handler = new Handler(Looper.myLooper()) {
                // sample and bufferInfo are reused across messages. started means a cut is pending
                // until the next video key frame, and the two track flags record which tracks this
                // handler has added.
                public FrameBuffer.Frame sample = null;
                public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                public boolean started = false;
                public boolean videoTrackAdded = false;
                public boolean audioTrackAdded = false;

                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1: // open the muxer for a stream type
                            QCarLog.i(QCarLog.LOG_MODULE_RECORDER, " hanlder start");
                            openMuxer((int) msg.obj);
                            break;

                        case 4: // add a track for a new output format
                            QCarLog.i(QCarLog.LOG_MODULE_RECORDER, " change format");
                            retryCount = 0;
                            // Polls up to 100 times with 10 ms waits, about one second, for muxer
                            // to become non-null; if it stays null, no track is added.
                            while (muxer == null && retryCount < 100) {
                                retryCount++;
                                synchronized (lock) {
                                    try {
                                        lock.wait(10L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (muxer != null) {
                                // arg1 is compared with the enum ordinals; any other value adds no
                                // track.
                                if (msg.arg1 == RecorderUtil.MediaDataType.VIDEO_DATA_TYPE.ordinal()) {
                                    videoFormat = (MediaFormat) msg.obj;
                                    videoTrack = muxer.addTrack(videoFormat);
                                    videoTrackAdded = true;
                                } else if (msg.arg1 == RecorderUtil.MediaDataType.AUDIO_DATA_TYPE.ordinal()) {
                                    audioFormat = (MediaFormat) msg.obj;
                                    audioTrack = muxer.addTrack(audioFormat);
                                    audioTrackAdded = true;
                                }
                            }

                            QCarLog.i(QCarLog.LOG_MODULE_RECORDER, " videoTrack = " + videoTrack + " audioTrack = " + audioTrack);
                            // With audio on, the muxer starts only when both track flags are set;
                            // without audio, it starts once the video track is set. The first
                            // write message is posted here and starts the write chain.
                            if ((audioEnabled && videoTrackAdded && audioTrackAdded) || (!audioEnabled && videoTrackAdded)) {
                                QCarLog.i(QCarLog.LOG_MODULE_RECORDER, LOG_TAG, " ******************************* mediaMuxer start");
                                muxer.start();
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The time count for the first file starts when the muxer starts.
                                segmentStartTime = SystemClock.elapsedRealtime();
                                sendWriteMessage();
                            }
                            break;

                        case 2: // write the next queued sample
                            sample = sampleQueue.readFrame();
                            // A null frame ends the chain, because this path posts no further
                            // write message.
                            if (sample == null) {
                                QCarLog.i(QCarLog.LOG_MODULE_RECORDER, " read end");
                                break;
                            }

                            // switch files only on a video key frame
                            if (started && sample.isVideo && sample.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                                // flags must equal BUFFER_FLAG_KEY_FRAME exactly, so a key frame
                                // that carries other flags as well does not switch. If switchFile
                                // fails, started stays true and the next key frame tries again;
                                // meanwhile muxer is null and samples are skipped.
                                if (switchFile() == 0) {
                                    segmentBytes = 0;
                                    segmentStartTime = SystemClock.elapsedRealtime();
                                    // lastSampleTimeUs is the raw timestamp of the previous sample.
                                    // The new file therefore starts near zero. For example, a
                                    // previous sample at 1,000,000 µs and a key frame at 1,033,333
                                    // µs gives the key frame 33,333 µs.
                                    baseTime = lastSampleTimeUs;
                                    started = false;
                                }
                            }

                            if (muxer != null) {
                                // ByteBuffer.wrap sets position to sample.offset and limit to
                                // offset plus size over the frame's own array, without copying.
                                ByteBuffer byteBuffer = ByteBuffer.wrap(sample.data, sample.offset, sample.size);
                                bufferInfo.size = sample.size;
                                bufferInfo.offset = sample.offset;
                                long tsUs = sample.timestampUs - baseTime;
                                // Example: with baseTime 1,000,000 µs, a sample at 990,000 µs
                                // gives -10,000 µs and is written at 0.
                                if (tsUs < 0) {
                                    tsUs = 0;
                                }
                                bufferInfo.presentationTimeUs = tsUs;
                                // The raw timestamp, before baseTime is subtracted, is kept so
                                // that the next file switch can use it as the new base.
                                lastSampleTimeUs = sample.timestampUs;
                                bufferInfo.flags = sample.flags;

                                // Any sample not marked as video goes to the audio track.
                                if (sample.isVideo) {
                                    muxer.writeSampleData(videoTrack, byteBuffer, bufferInfo);
                                } else {
                                    muxer.writeSampleData(audioTrack, byteBuffer, bufferInfo);
                                }
                            }

                            // A pending lock switch, or a reached lock threshold, marks a cut at
                            // once. Otherwise, outside lock mode, the normal size or time check
                            // decides; in lock mode checkLockSegment alone counts the sample.
                            // applyParams runs only when a cut first becomes pending, not on every
                            // sample.
                            if (!lockSwitchPending && !checkLockSegment(bufferInfo)) {
                                // checkSegmentSize runs only outside lock mode. After it reports a
                                // cut, the count keeps growing until a successful switch resets
                                // it.
                                if (!lockMode && checkSegmentSize(bufferInfo)) {
                                    if (!started) {
                                        session.applyParams();
                                    }
                                    started = true;
                                }
                            } else {
                                if (!started) {
                                    session.applyParams();
                                }
                                started = true;
                                // This is consumed after one sample. The first sample after
                                // configure(true, ...) therefore makes the next key frame open a
                                // lock file, and the lock count starts afresh here rather than
                                // from the normal file's count. The key frame's switch restarts
                                // it again, as it does after a reached lock threshold.
                                segmentBytes = 0;
                                segmentStartTime = SystemClock.elapsedRealtime();
                                lockSwitchPending = false;
                            }

                            // Each write posts the next one, so frames are written one per message
                            // until readFrame returns null or the looper quits.
                            sendWriteMessage();
                            break;

                        case 3: // stop the muxer and quit the looper
                            QCarLog.i(QCarLog.LOG_MODULE_RECORDER, " stop");
                            // With no muxer open, no path is reported, but the looper still quits
                            // and stopped is still set.
                            if (muxer != null) {
                                try {
                                    // stop can throw IllegalStateException. The error is reported,
                                    // but the muxer is still released and dropped and the path
                                    // still reported, so the stop always completes.
                                    muxer.stop();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    QCarError.OnErrorCB cb = QCarCamera.getOnErrorCB();
                                    if (cb != null) {
                                        int type = QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY;
                                        int code = QCarError.QCAR_ERROR_CODE_RECORDER_STOP_MUXER_FAILED;
                                        cb.onError(type, code, QCarError.getErrTextByCode(code).getBytes(),
                                                session.getParam().getCsiphyNum(), session.getParam().getChannel());
                                    }
                                }
                                muxer.release();
                                muxer = null;

                                // The finished file's path goes to the callback when one is set,
                                // otherwise to RecorderUtil.updateVideoPath.
                                if (pathCallback != null) {
                                    pathCallback.notifyRecoderVideoResult(session.getParam(), currentPath);
                                } else {
                                    RecorderUtil.updateVideoPath(context, currentPath);
                                }
                            }
                            // quitSafely lets messages already due run and then ends Looper.loop,
                            // which ends run; stopped is set right after for stopMuxer's poll.
                            Looper.myLooper().quitSafely();
                            stopped = true;
                            QCarLog.i(QCarLog.LOG_MODULE_RECORDER, " ------> stop end");
                            break;

                        case 5: // collision
                            QCarLog.i(QCarLog.LOG_MODULE_RECORDER, " set collision");
                            break;

                        default:
                            break;
                    }
                }
            };
            Looper.loop();
        }

        /**
         * Chooses a path for the given file type and creates the muxer without adding tracks,
         * which come later from format messages. Path or file failures are reported through the
         * OnErrorCB when one is registered.
         */
        public void openMuxer(int fileType) {
            int pathError = 0;

            if (pathCallback != null) {
                if (Recorder.this.lockMode) {
                    currentPath = pathCallback.getRecorderLockVideoPath(context, fileType, session.getParam());
                } else {
                    currentPath = pathCallback.getRecorderVideoPath(context, fileType, session.getParam());
                }
            } else {
                if (Recorder.this.lockMode) {
                    pathUtil = RecorderUtil.getLockVideoPath(context, fileType, session.getParam());
                } else {
                    pathUtil = RecorderUtil.getVideoPath(context, fileType, session.getParam());
                }
                currentPath = pathUtil.getPath();
                // pathError is read only from PathUtil; with a callback it stays 0, so a null path
                // from the callback is reported as SPACELIMIT.
                pathError = pathUtil.getErrorNo();
            }

            if (currentPath != null) {
                try {
                    muxer = new MediaMuxer(currentPath, session.getParam().getStreamOutputFormat());
                } catch (IOException e) {
                    e.printStackTrace();
                    if (QCarCamera.getOnErrorCB() != null) {
                        QCarError.OnErrorCB cb = QCarCamera.getOnErrorCB();
                        int type = QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY;
                        int code = QCarError.QCAR_ERROR_CODE_SDCARD_CREATE_FILE_FAILED;
                        cb.onError(type, code, QCarError.getErrTextByCode(code).getBytes(),
                                session.getParam().getCsiphyNum(), session.getParam().getChannel());
                    }
                    muxer = null;
                }
                // The stream type is kept so that later switchFile calls ask for paths of the same
                // type. It is stored even when creating the muxer failed.
                streamType = fileType;
            } else if (QCarCamera.getOnErrorCB() == null) {
                return;
            } else {
                QCarError.OnErrorCB cb = QCarCamera.getOnErrorCB();
                int type = QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY;
                int code;
                // A value of -1 from PathUtil maps to storage-not-found; any other value, 0
                // included, maps to space-limit.
                if (pathError == -1) {
                    code = QCarError.QCAR_ERROR_CODE_STORAGE_DEVICE_NOT_FOUND;
                } else {
                    code = QCarError.QCAR_ERROR_CODE_SPACELIMIT;
                }
                cb.onError(type, code, QCarError.getErrTextByCode(code).getBytes(),
                        session.getParam().getCsiphyNum(), session.getParam().getChannel());
            }
        }

        // mode 1 measures elapsed time, any other mode counts written bytes
        public final boolean checkLockSegment(MediaCodec.BufferInfo bufferInfo) {
            // Outside lock mode this returns false without touching the count.
            if (!lockMode) {
                return false;
            }

            if (1 == lockSegmentMode) {
                // Time mode overwrites the count with milliseconds since segmentStartTime; byte
                // mode adds this sample's size.
                segmentBytes = SystemClock.elapsedRealtime() - segmentStartTime;
            } else {
                segmentBytes += bufferInfo.size;
            }

            // The test is strictly greater. With a threshold of 1000 in byte mode, samples of 400,
            // 400 and 300 bytes reach 1100 on the third and cut there. Clearing lockMode makes the
            // next switchFile ask for a normal path, which ends the lock file.
            if (segmentBytes > lockFileCutThreshold) {
                QCarLog.i(QCarLog.LOG_MODULE_RECORDER, LOG_TAG,
                        "checkLockFileSegment: got switch condition mainFileCount = " + segmentBytes +
                                " mFileCutThreshold = " + fileCutThreshold);
                lockMode = false;
                return true;
            }
            return false;
        }

        /**
         * Posts to handler directly, so it must run only after run has created it, as it does from
         * handler code.
         */
        public final void sendWriteMessage() {
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }

        /**
         * Called from the write message when a cut is pending. Closes and reports the current
         * file, opens the next one with the path kind that lockMode selects at that moment, and
         * re-adds the stored formats. Returns 0 on success and -1 when no path or file could be
         * made, leaving muxer null.
         */
        public final int switchFile() {
            QCarLog.i(QCarLog.LOG_MODULE_RECORDER, "swi switchFile start");

            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    QCarError.OnErrorCB cb = QCarCamera.getOnErrorCB();
                    if (cb != null) {
                        int type = QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY;
                        int code = QCarError.QCAR_ERROR_CODE_RECORDER_STOP_MUXER_FAILED;
                        cb.onError(type, code, QCarError.getErrTextByCode(code).getBytes(),
                                session.getParam().getCsiphyNum(), session.getParam().getChannel());
                    }
                }
                muxer.release();
                muxer = null;

                if (pathCallback != null) {
                    pathCallback.notifyRecoderVideoResult(session.getParam(), currentPath);
                } else {
                    RecorderUtil.updateVideoPath(context, currentPath);
                }
            }

            int pathError = 0;
            if (pathCallback != null) {
                if (Recorder.this.lockMode) {
                    currentPath = pathCallback.getRecorderLockVideoPath(context, streamType, session.getParam());
                } else {
                    currentPath = pathCallback.getRecorderVideoPath(context, streamType, session.getParam());
                }
            } else {
                if (Recorder.this.lockMode) {
                    pathUtil = RecorderUtil.getLockVideoPath(context, streamType, session.getParam());
                } else {
                    pathUtil = RecorderUtil.getVideoPath(context, streamType, session.getParam());
                }
                currentPath = pathUtil.getPath();
                pathError = pathUtil.getErrorNo();
            }

            if (currentPath == null) {
                if (QCarCamera.getOnErrorCB() != null) {
                    QCarError.OnErrorCB cb = QCarCamera.getOnErrorCB();
                    int type = QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY;
                    int code;
                    if (pathError == -1) {
                        code = QCarError.QCAR_ERROR_CODE_STORAGE_DEVICE_NOT_FOUND;
                    } else {
                        code = QCarError.QCAR_ERROR_CODE_SPACELIMIT;
                    }
                    cb.onError(type, code, QCarError.getErrTextByCode(code).getBytes(),
                            session.getParam().getCsiphyNum(), session.getParam().getChannel());
                }
                QCarLog.e(QCarLog.LOG_MODULE_RECORDER, "could not get recorder video path, check the QCarRecorderVideoPathCB");
                return -1;
            }

            try {
                muxer = new MediaMuxer(currentPath, session.getParam().getStreamOutputFormat());
            } catch (IOException e) {
                e.printStackTrace();
                if (QCarCamera.getOnErrorCB() != null) {
                    QCarError.OnErrorCB cb = QCarCamera.getOnErrorCB();
                    int type = QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY;
                    int code = QCarError.QCAR_ERROR_CODE_SDCARD_CREATE_FILE_FAILED;
                    cb.onError(type, code, QCarError.getErrTextByCode(code).getBytes(),
                            session.getParam().getCsiphyNum(), session.getParam().getChannel());
                }
                muxer = null;
                QCarLog.e(QCarLog.LOG_MODULE_RECORDER, "创建混合器失败，检查SD卡");
                return -1;
            }

            // The audio track is added first when audio is enabled and a format is known; video
            // always uses the stored videoFormat.
            if (muxer != null) {
                if (audioEnabled && audioFormat != null) {
                    audioTrack = muxer.addTrack(audioFormat);
                }
                videoTrack = muxer.addTrack(videoFormat);
                muxer.start();
            }

            // Sleeps 100 ms after start, as case 4 does after the first start.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return 0;
        }

        // mode 1 measures elapsed time, any other mode counts written bytes
        public final boolean checkSegmentSize(MediaCodec.BufferInfo bufferInfo) {
            // Example in mode 1 with a threshold of 60000: at 60,001 ms after segmentStartTime the
            // count is 60001 and a cut is reported.
            if (segmentMode != 1) {
                segmentBytes += bufferInfo.size;
            } else {
                segmentBytes = SystemClock.elapsedRealtime() - segmentStartTime;
            }

            // Once passed, the check keeps returning true on later samples until a switch resets
            // segmentBytes.
            if (segmentBytes > fileCutThreshold) {
                QCarLog.i(QCarLog.LOG_MODULE_RECORDER, LOG_TAG,
                        "checkFileSegment: got  file switch condition csiNum = " + session.getParam().getCsiphyNum() +
                                " channel = " + session.getParam().getChannel() + " mainFileCount = " + segmentBytes +
                                " mFileCutThreshold = " + fileCutThreshold);
                return true;
            }
            return false;
        }
    }
}
