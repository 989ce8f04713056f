/*
 * Covers the recorder's jobs one by one on the prepared card: audio with video in one file, main
 * and sub stream callbacks, stopping right after starting, empty encoder output, merged recording,
 * cutting files by size and by time, lock videos, the path callback and storage errors. Each test
 * records in real time with Thread.sleep, and moves Robolectric's system clock where time-based
 * behaviour must be triggered. Results are read back from the files' 512-byte samples, so frame
 * numbers running on across files show that no frame was lost or repeated at a cut.
 */
package com.galrenex.qcarapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.galrenex.CardTestBase;
import com.galrenex.qcarapi.cb.IQCarRecorderVideoPathCB;
import com.galrenex.qcarapi.cb.IQCarVideoEncoderStreamCB;
import com.galrenex.qcarapi.recorder.QCarEncParam;
import com.galrenex.qcarapi.recorder.QCarRecorder;
import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarapi.util.QCarError;
import com.galrenex.qcarlib.utils.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest extends CardTestBase {
    static final String MAIN = "main_0_0_\\d{14}\\.mp4";

    List<String> paths(File[] files) {
        // Sorts the caller's array in place as well as building the list.
        Arrays.sort(files);
        return Arrays.stream(files).map(File::getPath).collect(Collectors.toList());
    }

    @Test
    public void audioAndVideoInOneFile() throws Exception {
        QCarRecorder recorder = withAudio(recorder(new QCarCamera(0), 0));
        recorder.startRecorder();
        Thread.sleep(1000);
        recorder.stopRecorder();

        List<Integer> samples = records(files(root, MAIN)[0]);
        assertCounts(samples.stream().filter(n -> n > 0).collect(Collectors.toList()), 1, 1);
        // Audio chunks count -1, -2, -3 in the same file.
        assertCounts(samples.stream().filter(n -> n < 0).collect(Collectors.toList()), -1, -1);
    }

    @Test
    public void subAndMainStreamsReachTheCallback() throws Exception {
        List<long[]> sub = new CopyOnWriteArrayList<>();
        List<Integer> main = new CopyOnWriteArrayList<>();
        // Camera csi 1 with main stream channel 0, so the main callback's id csi * 10 + channel is
        // 10.
        QCarRecorder recorder = recorder(new QCarCamera(1), 0);
        // Sub stream on channel 2 of camera 1, which gives id 12.
        QCarEncParam.EncVideoParam subParam = videoParam(1, 2);
        recorder.setSubEncVideoParam(subParam);
        recorder.registerEncoderStreamCB(new IQCarVideoEncoderStreamCB() {
            public void videoEncoderStreamCB(int csi, int channel, ByteBuffer data, MediaCodec.BufferInfo info) {
                main.add(csi * 10 + channel);
            }

            public void subEncoderStreamCB(int csi, int channel, ByteBuffer data, MediaCodec.BufferInfo info) {
                // The first int of the sample is the frame number, read at info.offset.
                sub.add(new long[]{csi * 10 + channel, data.duplicate().getInt(info.offset), info.presentationTimeUs});
            }
        });
        recorder.startRecorder();
        recorder.startSubRecorder();
        Thread.sleep(500);
        // Moving the clock one second forward shows up in the sub stream's presentation times.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Thread.sleep(500);
        recorder.stopSubRecorder();
        recorder.stopRecorder();

        assertTrue(main.size() > 10 && main.stream().allMatch(id -> id == 10));
        assertEquals(subParam, recorder.getSubEncVideoParam());
        assertCounts(sub.stream().map(s -> (int) s[1]).collect(Collectors.toList()), 1, 1);
        assertTrue(sub.stream().allMatch(s -> s[0] == 12));
        // The first sub frame time is 132 µs, and the last is at least 132 plus the 1,000,000 µs
        // the clock moved.
        assertEquals(132, sub.get(0)[2]);
        assertTrue(sub.get(sub.size() - 1)[2] >= 1000132);
        for (int i = 1; i < sub.size(); i++) {
            // Times never go backwards across the jump.
            assertTrue(sub.get(i)[2] >= sub.get(i - 1)[2]);
        }
    }

    @Test
    public void stopRightAfterStartEndsEachStream() throws Exception {
        QCarRecorder recorder = recorder(new QCarCamera(0), 0);
        recorder.setSubEncVideoParam(videoParam(0, 1));
        // Runs on a thread, so a stop that hangs shows up as a live thread after the 5-second join
        // rather than a blocked test.
        Thread run = new Thread(() -> {
            recorder.startRecorder();
            recorder.stopRecorder();
            recorder.startSubRecorder();
            recorder.stopSubRecorder();
            QCarRecorder merged = recorder(new QCarCamera(0), 0);
            merged.startMergeRecorder();
            merged.stopMergeRecorder();
        });
        run.start();
        run.join(5000);
        assertFalse(run.isAlive());
    }

    @Test
    public void emptyEncoderOutputGoesBackToTheEncoder() throws Exception {
        // the encoder gives an empty buffer for each odd frame
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512,
                (in, out) -> out.put(in.get(in.position() + 3) % 2 == 0 ? in : ByteBuffer.allocate(0))));
        try {
            QCarRecorder recorder = recorder(new QCarCamera(0), 0);
            recorder.startRecorder();
            Thread.sleep(1500);
            recorder.stopRecorder();
        } finally {
            // Done in finally so the odd-frame encoder cannot leak into later tests.
            ShadowMediaCodec.clearCodecs();
        }
        List<Integer> video = records(files(root, MAIN)[0]);
        assertTrue(video.toString(), video.size() > 15);
        // Only every other frame reaches the file, so numbers step by 2 from wherever they start.
        // Having more than 15 shows that recording went on past the empty buffers.
        assertCounts(video, video.get(0), 2);
    }

    @Test
    public void mergedStreamFile() throws Exception {
        // Merged recording of camera 3 goes to the merge folder as merge_3_ plus fourteen digits.
        QCarRecorder recorder = recorder(new QCarCamera(3), 0);
        recorder.startMergeRecorder();
        Thread.sleep(700);
        recorder.stopMergeRecorder();

        File[] files = files(new File(root, "merge"), "merge_3_\\d{14}\\.mp4");
        assertEquals(1, files.length);
        assertCounts(records(files[0]), 1, 1);
        assertEquals(paths(files), rows());
    }

    @Test
    public void segmentsBySize() throws Exception {
        QCarRecorder recorder = recorder(new QCarCamera(0), 0);
        // 512 * 40 = 20,480 bytes, which is forty 512-byte samples per file.
        recorder.setFileSegmentThreshold(0, 512 * 40);
        recorder.startRecorder();
        Thread.sleep(3200);
        recorder.stopRecorder();

        File[] files = files(root, MAIN);
        assertTrue(files.length >= 2);
        assertEquals(paths(files), rows());
        // Frame numbers run on from 1 through all files in name order, so nothing is lost or
        // repeated at a cut.
        assertCounts(frames(files), 1, 1);
        assertEquals(0, new File(root, "temp").list().length);
    }

    @Test
    public void segmentsByTime() throws Exception {
        QCarRecorder recorder = recorder(new QCarCamera(0), 0);
        // Mode 1 cuts by time, here 5000 ms.
        recorder.setFileSegmentThreshold(1, 5000);
        recorder.startRecorder();
        Thread.sleep(1200);
        // Real time alone has not moved the clock past 5000 ms, so after 1.2 s no file is final
        // yet.
        assertEquals(0, files(root, MAIN).length);
        // Moving the clock 6 s crosses the 5000 ms limit, which gives the second file.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        Thread.sleep(1200);
        recorder.stopRecorder();

        File[] files = files(root, MAIN);
        assertEquals(2, files.length);
        assertEquals(paths(files), rows());
        assertCounts(frames(files), 1, 1);
    }

    /**
     * One lock file between two normal ones, the frames running on through all three; returns the
     * lock file's sample count.
     */
    int assertLockBetweenNormalFiles() throws Exception {
        File[] normal = files(root, MAIN);
        // Lock files go to the LockVideo folder under the same name pattern.
        File[] lock = files(new File(root, "LockVideo"), MAIN);
        assertEquals(2, normal.length);
        assertEquals(1, lock.length);
        Arrays.sort(normal);
        assertCounts(frames(normal[0], lock[0], normal[1]), 1, 1);
        // Only the normal files are indexed; the lock file never is, so clean-up leaves it alone.
        assertEquals(paths(normal), rows());
        return records(lock[0]).size();
    }

    @Test
    public void lockVideoThenNormalFiles() throws Exception {
        QCarRecorder recorder = recorder(new QCarCamera(0), 0);
        recorder.startRecorder();
        Thread.sleep(1200);
        // the file already holds more than the lock threshold of 20 samples
        recorder.setLockVideo(true, 0, 512 * 20);
        Thread.sleep(2400);
        recorder.stopRecorder();

        int lockSamples = assertLockBetweenNormalFiles();
        // The lock file's sample count must land between 20 and 30, just past its 20-sample
        // threshold.
        assertTrue(lockSamples + " samples", lockSamples > 20 && lockSamples < 30);
    }

    @Test
    public void lockVideoByTime() throws Exception {
        QCarRecorder recorder = recorder(new QCarCamera(0), 0);
        recorder.startRecorder();
        Thread.sleep(1200);
        // The clock moves 3 s before locking and 3 s more afterwards, each time beyond the 2000 ms
        // lock length.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        recorder.setLockVideo(true, 1, 2000);
        Thread.sleep(1200);
        // Locking closed the first normal file, while the lock file is still open.
        assertEquals(1, files(root, MAIN).length);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Thread.sleep(1200);
        recorder.stopRecorder();

        assertLockBetweenNormalFiles();
    }

    @Test
    public void pathCallbackChoosesAndHearsOfEachFile() throws Exception {
        List<String> done = new CopyOnWriteArrayList<>();
        QCarRecorder recorder = recorder(new QCarCamera(0), 0);
        recorder.setFileSegmentThreshold(0, 512 * 10);
        recorder.setLockVideo(true, 0, 512 * 10);
        recorder.registerRecorderVideoPathCB(new IQCarRecorderVideoPathCB() {
            public String getRecorderVideoPath(Context context, int streamType, QCarEncParam.EncVideoParam param) {
                // done.size() is the number of finished files, so each file is named by its index.
                // The first two, lock_0 and lock_1, come from the lock path method; the rest are
                // app_2, app_3 and so on.
                return new File(root, "app_" + done.size() + ".mp4").getPath();
            }

            public void notifyRecoderVideoResult(QCarEncParam.EncVideoParam param, String path) {
                done.add(path);
            }

            public String getRecorderLockVideoPath(Context context, int streamType, QCarEncParam.EncVideoParam param) {
                return new File(root, "lock_" + done.size() + ".mp4").getPath();
            }
        });
        recorder.startRecorder();
        Thread.sleep(1500);
        recorder.stopRecorder();

        List<String> expected = new ArrayList<>();
        for (int i = 0; i < done.size(); i++) {
            expected.add(new File(root, (i < 2 ? "lock_" : "app_") + i + ".mp4").getPath());
        }
        assertTrue(done.size() > 3);
        assertEquals(expected, done);
        assertCounts(frames(done.stream().map(File::new).toArray(File[]::new)), 1, 1);
        // Files whose paths the callback chose are not added to the index.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void storageErrorsReachTheErrorCallback() throws Exception {
        // A root that does not exist must give STORAGE_DEVICE_NOT_FOUND.
        StorageUtil.setRootStoragePath(new File(root, "absent").getPath());
        QCarRecorder recorder = recorder(new QCarCamera(0), 0);
        recorder.startRecorder();
        Thread.sleep(300);
        recorder.stopRecorder();
        assertEquals(Collections.singletonList(QCarError.QCAR_ERROR_CODE_STORAGE_DEVICE_NOT_FOUND), errors);
        // The parent still holds only sd, so the absent root was not created.
        assertEquals(Collections.singletonList("sd"), Arrays.asList(root.getParentFile().list()));

        errors.clear();
        StorageUtil.setRootStoragePath(root.getPath());
        // A plain file named temp stands where the temp folder would go, so creating the recording
        // fails with SDCARD_CREATE_FILE_FAILED.
        new File(root, "temp").createNewFile();
        recorder = recorder(new QCarCamera(0), 0);
        recorder.startRecorder();
        Thread.sleep(300);
        recorder.stopRecorder();
        assertEquals(Collections.singletonList(QCarError.QCAR_ERROR_CODE_SDCARD_CREATE_FILE_FAILED), errors);
        assertEquals(0, files(root, MAIN).length);
    }
}
