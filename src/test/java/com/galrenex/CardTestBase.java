/*
 * Prepares each test's card and gives the recorder tests their shared helpers. Before every test
 * it creates the root folder, points the static storage settings at it and gives it 4 GB of space.
 * It also clears the static index helper and database manager, and collects error codes from the
 * camera error callback, which it removes after the test. The helpers build recorders and encoder
 * settings, and read back what was recorded: a file's 512-byte samples, the index rows in clean-up
 * order, and files matching a name pattern.
 */
package com.galrenex;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.database.DatabaseManager;

import com.galrenex.qcarapi.recorder.QCarEncParam;
import com.galrenex.qcarapi.recorder.QCarRecorder;
import com.galrenex.qcarapi.stream.QCarAudio;
import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarlib.utils.RecorderUtil;
import com.galrenex.qcarlib.utils.StorageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A card at root with 4 GB free, a fresh recorder index, and the error codes that reach the
 * callback registered on QCarCamera.
 */
public abstract class CardTestBase {
    public Context context;
    public File root;
    /**
     * Copy-on-write, so the callback can add codes while the test thread reads the list.
     */
    public List<Integer> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUpCard() {
        context = RuntimeEnvironment.getApplication();
        root = new File(context.getFilesDir(), "sd");
        root.mkdirs();
        StorageUtil.setRootStoragePath(root.getPath());
        // Resets the 2048 MB default, since the value is static and an earlier test may have
        // changed it.
        StorageUtil.setCapacityLeftInSdcard(2048);
        // 1 << 20 blocks give 4096 MB free, well clear of the 2048 MB threshold.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 20, 1 << 20);
        // These statics outlive a test. Clearing them makes the next use rebuild the helper, file
        // list and database manager for this test's application and files folder.
        RecorderUtil.rsqliteHelper = null;
        RecorderUtil.storageFiles.clear();
        DatabaseManager.instance = null;
        QCarCamera.setOnErrorCB((type, code, data, csi, channel) -> errors.add(code));
    }

    @After
    public void tearDownCard() {
        // Without this, the callback would keep adding codes to this finished test's list.
        QCarCamera.setOnErrorCB(null);
    }

    public static QCarEncParam.EncVideoParam videoParam(int csi, int channel) {
        QCarEncParam.EncVideoParam param = new QCarEncParam.EncVideoParam();
        param.setCsiNumAndVideoChannel(csi, channel);
        param.setResolution(1280, 720);
        param.setEncoderMineType(MediaFormat.MIMETYPE_VIDEO_AVC);
        param.setBitrate(4000000);
        param.setKeyFrameRate(30);
        param.setKeyIFrameInterval(1);
        return param;
    }

    /**
     * A recorder of camera csi's channel, cutting files only past 100 MB.
     */
    public QCarRecorder recorder(QCarCamera camera, int channel) {
        QCarRecorder recorder = new QCarRecorder(context);
        recorder.setMainEncVideoParam(videoParam(camera.getCsiNum(), channel));
        recorder.setQCarCamera(camera);
        // Mode 0 cuts by size; 100 << 20 is 104,857,600 bytes.
        recorder.setFileSegmentThreshold(0, 100 << 20);
        return recorder;
    }

    /**
     * Records the audio stand-in's channel 0 as well.
     */
    public static QCarRecorder withAudio(QCarRecorder recorder) {
        recorder.setAudioEnable(true);
        recorder.setAudioChannel(0);
        recorder.setQCarAudio(new QCarAudio());
        recorder.setEncAudioParam(audioParam());
        return recorder;
    }

    /**
     * Frame numbers of the files, in the order given, one after another.
     */
    public static List<Integer> frames(File... files) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        for (File file : files) {
            numbers.addAll(records(file));
        }
        return numbers;
    }

    public static void assertCounts(List<Integer> numbers, int first, int step) {
        // Requiring more than ten numbers keeps an empty or nearly empty recording from passing.
        assertTrue(numbers.toString(), numbers.size() > 10);
        for (int i = 0; i < numbers.size(); i++) {
            // Element i must equal first + i * step. First 1 with step 1 expects 1, 2, 3; first -1
            // with step -1 expects -1, -2, -3.
            assertEquals(numbers.toString(), first + i * step, (int) numbers.get(i));
        }
    }

    public static QCarEncParam.EncAudioParam audioParam() {
        QCarEncParam.EncAudioParam param = new QCarEncParam.EncAudioParam();
        param.setMineType(MediaFormat.MIMETYPE_AUDIO_AAC);
        param.setProfile(MediaFormat.KEY_AAC_PROFILE);
        param.setProfileLevel(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        param.setSampleRate(QCarAudio.SAMPLE_RATE);
        param.setBitRate(64000);
        return param;
    }

    /**
     * The first int of each 512-byte sample in a recorded file: a camera frame's number, or an
     * audio chunk's number negated.
     */
    public static List<Integer> records(File file) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        List<Integer> numbers = new ArrayList<>();
        // A trailing part shorter than 512 bytes is ignored. A 1300-byte file yields only the ints
        // at 0 and 512, since 1024 + 512 exceeds 1300.
        for (int i = 0; i + 512 <= bytes.capacity(); i += 512) {
            // Absolute read in ByteBuffer's default big-endian order.
            numbers.add(bytes.getInt(i));
        }
        return numbers;
    }

    /**
     * The recorder index, oldest first.
     */
    public List<String> rows() {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = RecorderUtil.getRsqliteHelper(context).getReadableDatabase()
                .rawQuery("SELECT recorderPath FROM recorder ORDER BY insertTime, rowid", null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    public File[] files(File dir, String regex) {
        File[] found = dir.listFiles((d, name) -> name.matches(regex));
        // listFiles gives null for a missing folder; returning an empty array keeps callers'
        // length checks working.
        return found == null ? new File[0] : found;
    }
}
