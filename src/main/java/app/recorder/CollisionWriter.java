/*
 * Runs once on its own thread to turn the frame snapshot kept by the recorder's FrameBuffer into
 * one media file. It picks the front and back sizes, gets a target path, opens a MediaMuxer with a
 * video track and, with collision sizes, an audio track, then writes the snapshot: the front
 * frames in ring order from the first key frame, then the back frames, with timestamps made
 * relative to that key frame. Afterwards it finishes the file, moves it to its final name, clears
 * the snapshot and sets running to false, which isRunning reports to other threads.
 */
package app.recorder;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarapi.util.QCarError;
import com.galrenex.qcarapi.util.QCarLog;
import com.galrenex.qcarlib.utils.PathUtil;
import com.galrenex.qcarlib.utils.RecorderUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.sdk.media.recorder.Recorder;

public class CollisionWriter extends Thread {
    public static String tag = "QCollisionWriter";
    public Recorder source;
    /**
     * Volatile because other threads poll it through isRunning; it starts true and is set false on
     * every exit path of run.
     */
    public volatile boolean running = true;
    public FrameBuffer frameBuffer;
    /**
     * Only read by run, where it indexes the snapshot directly, so a value set from outside must
     * be -1 or fall within 0 to frontSize - 1.
     */
    public int cutoffIndex = -1;
    /**
     * Timestamp of the first front key frame, subtracted from every written sample so the clip
     * starts near zero. It stays 0 when no key frame is found or the fallback path runs, which
     * leaves raw timestamps.
     */
    public long baseTimestamp = 0;
    /**
     * Selects the collision size pair instead of the normal one, and is also the only case in
     * which an audio track is added.
     */
    public boolean useCollisionSizes = false;

    public CollisionWriter(Recorder source, boolean useCollisionSizes) {
        this.useCollisionSizes = useCollisionSizes;
        this.source = source;
        // Taken once here; run reads the snapshot from this buffer and clears it at the end.
        this.frameBuffer = source.getSampleQueue();
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        MediaMuxer mediaMuxer = null;
        int videoTrackIndex = -1;
        int audioTrackIndex = -1;
        boolean gotKeyFrame = false;

        // These must match the sizes the buffer was set up with: the split path below runs only
        // when the snapshot holds exactly frontSize + backSize frames, e.g. 300 + 300 = 600
        // or 325 + 325 = 650.
        int frontSize;
        int backSize;
        if (!useCollisionSizes) {
            frontSize = FrameBuffer.normalFrontSize;
            backSize = FrameBuffer.normalBackSize;
        } else {
            frontSize = FrameBuffer.collisionFrontSize;
            backSize = FrameBuffer.collisionBackSize;
        }

        PathUtil path = RecorderUtil.getVideoPath(source.getContext(), RecorderUtil.MEDIA_VIDEO_TYPE_COLLISION_STREAM, source.getSession().getParam());

        // A missing path is reported to the camera error callback as a space-limit error, and no
        // clip is written.
        if(path.getPath() == null){
            if (null!=source.getSession() && null!=QCarCamera.getOnErrorCB()){
                QCarCamera.getOnErrorCB().onError(QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY,
                        QCarError.QCAR_ERROR_CODE_SPACELIMIT,
                        QCarError.getErrTextByCode(QCarError.QCAR_ERROR_CODE_SPACELIMIT).getBytes(),
                        source.getSession().getParam().getCsiphyNum(),
                        source.getSession().getParam().getChannel());
            }
            running = false;
            return;
        }

        try {
            // An IOException is only printed; the null check below then ends the thread without
            // the error callback used for a missing path.
            mediaMuxer = new MediaMuxer(path.getPath(), source.getSession().getParam().getStreamOutputFormat());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mediaMuxer == null) {
            running = false;
            return;
        }

        // Tracks must be added before start; without an audio format or collision sizes
        // audioTrackIndex stays -1.
        videoTrackIndex = mediaMuxer.addTrack(source.getVideoFormat());
        if (useCollisionSizes && source.getAudioFormat() != null) {
            audioTrackIndex = mediaMuxer.addTrack(source.getAudioFormat());
        }
        mediaMuxer.start();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        QCarLog.i(QCarLog.LOG_MODULE_COLLISION, tag, " collision size = " + source.getSampleQueue().getSnapshot().size());
        QCarLog.i(QCarLog.LOG_MODULE_COLLISION, tag, " frontSize = " + frontSize + ", backSize = " + backSize);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Front frames go out in ring order: cutoffIndex + 1 up to frontSize - 1, then 0 through
        // cutoffIndex. E.g. cutoffIndex 99, frontSize 300 gives slots 100..299, then 0..99. With
        // the default -1 the second loop is empty.
        if (frameBuffer.getSnapshot().size() == (frontSize + backSize)) {
            // front part: start writing at the first key frame
            for (int i = cutoffIndex + 1; i < frontSize; ++i) {
                FrameBuffer.Frame frame = frameBuffer.getSnapshot().elementAt(i);

                // Frames before the first key frame are skipped, so the file opens on a decodable
                // frame. Flags must equal the key-frame flag exactly, and gotKeyFrame carries into
                // the next loop, so once found, all later front frames are written.
                if (!gotKeyFrame) {
                    if (frame.flags != MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        continue;
                    } else {
                        gotKeyFrame = true;
                        baseTimestamp = frame.timestampUs;
                    }
                }

                ByteBuffer byteBuffer = ByteBuffer.wrap(frame.data, frame.offset, frame.size);

                QCarLog.i(QCarLog.LOG_MODULE_COLLISION, tag, "coll" +
                        " offset = " + frame.offset +
                        " size = " + frame.size +
                        " len = " + frame.data.length +
                        " time = " + frame.timestampUs +
                        " capacity = " + byteBuffer.capacity());

                info.size = frame.size;
                info.offset = frame.offset;
                // Example: base 5,000,000 us and a frame at 5,040,000 us give 40,000 us; frames
                // stamped before the key frame, such as interleaved audio, are clamped to 0.
                long timeUs = frame.timestampUs - baseTimestamp;
                if (timeUs < 0) {
                    timeUs = 0;
                }

                info.presentationTimeUs = timeUs;
                info.flags = frame.flags;
                if (frame.isVideo) {
                    mediaMuxer.writeSampleData(videoTrackIndex, byteBuffer, info);
                } else {
                    mediaMuxer.writeSampleData(audioTrackIndex, byteBuffer, info);
                }
            }

            for (int i = 0; i <= cutoffIndex; ++i) {
                FrameBuffer.Frame frame = frameBuffer.getSnapshot().elementAt(i);

                if (!gotKeyFrame) {
                    if (frame.flags != MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        continue;
                    } else {
                        gotKeyFrame = true;
                        baseTimestamp = frame.timestampUs;
                    }
                }

                ByteBuffer byteBuffer = ByteBuffer.wrap(frame.data, frame.offset, frame.size);

                QCarLog.i(QCarLog.LOG_MODULE_COLLISION, tag, "coll" +
                        " offset = " + frame.offset +
                        " size = " + frame.size +
                        " len = " + frame.data.length +
                        " time = " + frame.timestampUs +
                        " capacity = " + byteBuffer.capacity());

                info.size = frame.size;
                info.offset = frame.offset;
                long timeUs = frame.timestampUs - baseTimestamp;
                if (timeUs < 0) {
                    timeUs = 0;
                }

                info.presentationTimeUs = timeUs;
                info.flags = frame.flags;
                if (frame.isVideo) {
                    mediaMuxer.writeSampleData(videoTrackIndex, byteBuffer, info);
                } else {
                    mediaMuxer.writeSampleData(audioTrackIndex, byteBuffer, info);
                }
            }

            // Back frames, the ones stored after the collision, are all written with no key-frame
            // check; if the front part held no key frame, baseTimestamp is still 0 and their raw
            // timestamps go out.
            for (int i = frontSize; i < frontSize + backSize; ++i) {
                FrameBuffer.Frame frame = frameBuffer.getSnapshot().elementAt(i);
                ByteBuffer byteBuffer = ByteBuffer.wrap(frame.data, frame.offset, frame.size);

                QCarLog.i(QCarLog.LOG_MODULE_COLLISION, tag, "coll" +
                        " offset = " + frame.offset +
                        " size = " + frame.size +
                        " len = " + frame.data.length +
                        " time = " + frame.timestampUs +
                        " capacity = " + byteBuffer.capacity());

                info.size = frame.size;
                info.offset = frame.offset;

                long timeUs = frame.timestampUs - baseTimestamp;
                if (timeUs < 0) {
                    timeUs = 0;
                }

                info.presentationTimeUs = timeUs;
                info.flags = frame.flags;

                if (frame.isVideo) {
                    mediaMuxer.writeSampleData(videoTrackIndex, byteBuffer, info);
                } else {
                    mediaMuxer.writeSampleData(audioTrackIndex, byteBuffer, info);
                }
            }
        } else {
            // Fallback when the snapshot size does not match the two sizes: every frame is written
            // in stored order with no key-frame skip, and since baseTimestamp is still 0 the raw
            // timestamps are used.
            for (FrameBuffer.Frame frame : frameBuffer.getSnapshot()) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(frame.data, frame.offset, frame.size);

                QCarLog.i(QCarLog.LOG_MODULE_COLLISION, tag, "coll" +
                        " offset = " + frame.offset +
                        " size = " + frame.size +
                        " len = " + frame.data.length +
                        " time = " + frame.timestampUs +
                        " capacity = " + byteBuffer.capacity());

                info.size = frame.size;
                info.offset = frame.offset;

                long timeUs = frame.timestampUs - baseTimestamp;
                if (timeUs < 0) {
                    timeUs = 0;
                }

                info.presentationTimeUs = timeUs;
                info.flags = frame.flags;

                if (frame.isVideo) {
                    mediaMuxer.writeSampleData(videoTrackIndex, byteBuffer, info);
                } else {
                    mediaMuxer.writeSampleData(audioTrackIndex, byteBuffer, info);
                }
            }
        }

        mediaMuxer.stop();
        mediaMuxer.release();

        // Moved out of temp only after stop and release, so the final name appears on a finished
        // file; its row then names the final file too, so that clean-up can delete it.
        if (RecorderUtil.updateVideoPath(source.getContext(), path.getPath()) != 0) {
            QCarLog.e(QCarLog.LOG_MODULE_COLLISION, tag, "Rename file failed!");
        }

        // Clearing drops the shared snapshot's frames; FrameBuffer makes a new snapshot vector the
        // next time snapshot mode is turned on.
        frameBuffer.getSnapshot().clear();
        // Set last, after the rename, so isRunning turns false only once all work is done.
        running = false;
    }
}
