package com.galrenex.qcarapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.database.DatabaseManager;

import com.galrenex.qcarapi.recorder.QCarEncParam;
import com.galrenex.qcarapi.recorder.QCarRecorder;
import com.galrenex.qcarapi.stream.QCarAudio;
import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarlib.utils.RecorderUtil;
import com.galrenex.qcarlib.utils.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QCarRecorderTest {
    Context context;
    File root;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        root = new File(context.getFilesDir(), "sd");
        root.mkdirs();
        StorageUtil.setRootStoragePath(root.getPath());
        ShadowStatFs.registerStats(root, 1000000, 1000000, 1000000);
        RecorderUtil.rsqliteHelper = null;
        DatabaseManager.instance = null;
    }

    static QCarEncParam.EncVideoParam videoParam(int csi, int channel) {
        QCarEncParam.EncVideoParam param = new QCarEncParam.EncVideoParam();
        param.setCsiNumAndVideoChannel(csi, channel);
        param.setResolution(1280, 720);
        param.setEncoderMineType("video/avc");
        param.setBitrate(4000000);
        param.setKeyFrameRate(30);
        param.setKeyIFrameInterval(1);
        return param;
    }

    static List<Integer> records(File file) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i + 512 <= bytes.capacity(); i += 512) {
            numbers.add(bytes.getInt(i));
        }
        return numbers;
    }

    @Test
    public void recordsMainStreamFile() throws Exception {
        QCarRecorder recorder = new QCarRecorder(context);
        recorder.setMainEncVideoParam(videoParam(0, 1));
        recorder.setQCarCamera(new QCarCamera(0));
        recorder.setQCarAudio(new QCarAudio());
        recorder.setFileSegmentThreshold(0, 100 << 20);
        recorder.startRecorder();
        Thread.sleep(1000);
        recorder.stopRecorder();

        File[] files = root.listFiles((dir, name) -> name.matches("main_0_1_\\d{14}\\.mp4"));
        assertEquals(1, files.length);
        List<Integer> frames = records(files[0]);
        assertTrue(frames.toString(), frames.size() > 10);
        for (int i = 0; i < frames.size(); i++) {
            assertEquals(i + 1, (int) frames.get(i));
        }
        assertEquals(0, new File(root, "temp").list().length);
        try (Cursor cursor = RecorderUtil.getRsqliteHelper(context).getReadableDatabase()
                .rawQuery("SELECT recorderPath FROM recorder", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(files[0].getPath(), cursor.getString(0));
            assertEquals(1, cursor.getCount());
        }
    }
}
