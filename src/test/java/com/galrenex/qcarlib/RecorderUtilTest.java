/*
 * Robolectric tests check where RecorderUtil puts recordings and pictures, how it tracks them in
 * the recorder database, and how it frees space. Paths are checked by pattern under root with a
 * 14-digit time stamp. The database is checked through rows(), the list of paths it holds. Free
 * space is faked by ShadowCardStatFs, which one test installs so that deleting a file raises the
 * free space; the other tests see Robolectric's default StatFs. The last test checks that
 * DatabaseManager counts the users of its shared handle.
 */
package com.galrenex.qcarlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.media.MediaFormat;
import android.os.StatFs;

import app.database.DatabaseManager;

import com.galrenex.CardTestBase;
import com.galrenex.qcarapi.recorder.QCarEncParam;
import com.galrenex.qcarapi.recorder.QCarRecorderSetting;
import com.galrenex.qcarapi.util.QCarError;
import com.galrenex.qcarlib.db.RecorderSQLiteOpenHelper;
import com.galrenex.qcarlib.utils.PathUtil;
import com.galrenex.qcarlib.utils.RecorderUtil;
import com.galrenex.qcarlib.utils.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecorderUtilTest extends CardTestBase {

    /**
     * A card of CARD_MB whose free space is what its files leave.
     */
    @Implements(StatFs.class)
    public static class ShadowCardStatFs {
        static final long CARD_MB = 10;
        static File card;

        /**
         * The path is ignored, so every StatFs describes card, whatever it was made for.
         */
        @Implementation
        protected void __constructor__(String path) {
        }

        @Implementation
        protected long getTotalBytes() {
            return CARD_MB * StorageUtil.MB;
        }

        @Implementation
        protected long getAvailableBytes() {
            // Only files directly in card count, and card must be set and must exist before a
            // StatFs is queried. With four 1 MB files on the 10 MB card, 6 MB are free.
            long used = 0;
            for (File file : card.listFiles()) {
                used += file.length();
            }
            return getTotalBytes() - used;
        }
    }

    /**
     * Makes a 1 MB file by setLength, without writing data, plus a database row. The row's insert
     * time, not the file name, decides the clean-up order.
     */
    File recording(String name, long insertTime) throws Exception {
        File file = new File(root, name);
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.setLength(StorageUtil.MB);
        }
        RecorderUtil.getRsqliteHelper(context).insertRecorder(file.getPath(), insertTime);
        return file;
    }

    @Test
    public void rootAndThresholdSteerPaths() {
        QCarRecorderSetting setting = new QCarRecorderSetting();
        setting.setCapacityLeftInSdcard(3000);
        assertEquals(3000, setting.getCapacityLeftInSdcard());
        File other = new File(root, "usb");
        other.mkdirs();
        setting.setRootStoragePath(other.getPath());
        // Setting the root through QCarRecorderSetting sends new video paths into the temp folder
        // under it.
        assertTrue(RecorderUtil.getVideoPath(context, 0, videoParam(0, 0)).getPath().startsWith(other + "/temp/"));
        // 4 GB free is above 3000 MB, not above 5000 MB, where nothing can be cleaned up
        setting.setCapacityLeftInSdcard(5000);
        // Too little free space gives a PathUtil whose path is null, and the error is reported
        // only once.
        assertNull(RecorderUtil.getVideoPath(context, 0, videoParam(0, 0)).getPath());
        assertEquals(Collections.singletonList(QCarError.QCAR_ERROR_CODE_SPACELIMIT), errors);
    }

    @Test
    public void videoPicturePaths() {
        QCarEncParam.EncVideoParam param = videoParam(2, 3);
        String stamp = "_\\d{14}";
        // With videoParam(2, 3), type 0 is named main_2_3 and type 3 collision_2_3, both in temp.
        // Type 1 keeps only the first number, merge_2, in merge/temp.
        assertTrue(RecorderUtil.getVideoPath(context, 0, param).getPath().matches(root + "/temp/main_2_3" + stamp + "\\.mp4"));
        assertTrue(RecorderUtil.getVideoPath(context, 1, param).getPath().matches(root + "/merge/temp/merge_2" + stamp + "\\.mp4"));
        assertTrue(RecorderUtil.getVideoPath(context, 3, param).getPath().matches(root + "/temp/collision_2_3" + stamp + "\\.mp4"));
        // Type 2 takes its extension from the codec, so HEVC turns .h264 into .h265.
        assertTrue(RecorderUtil.getVideoPath(context, 2, param).getPath().endsWith(".h264"));
        param.setEncoderMineType(MediaFormat.MIMETYPE_VIDEO_HEVC);
        assertTrue(RecorderUtil.getVideoPath(context, 2, param).getPath().endsWith(".h265"));
        param.setStreamOutputFormat(2);
        // Stream output format 2 gives .ts even for type 0, in place of .mp4.
        assertTrue(RecorderUtil.getVideoPath(context, 0, param).getPath().endsWith(".ts"));
        // Each of the six getVideoPath calls added a row, in call order.
        assertEquals(6, rows().size());
        assertTrue(rows().get(0).contains("/temp/main_2_3_"));

        PathUtil lock = RecorderUtil.getLockVideoPath(context, 0, videoParam(2, 3));
        // Lock paths go straight into LockVideo, with no temp stage, and add no row.
        assertTrue(lock.getPath().matches(root + "/LockVideo/main_2_3" + stamp + "\\.mp4"));
        assertEquals(6, rows().size());
        assertTrue(RecorderUtil.getPicturePath(context, 4, 2, 3).matches(root + "/Pic/pic_2_3" + stamp + "\\.jpeg"));

        StorageUtil.setRootStoragePath(new File(root, "absent").getPath());
        // A root that does not exist fails with errorNo -1 and a null path; pictures give null as
        // well.
        assertEquals(-1, RecorderUtil.getVideoPath(context, 0, param).getErrorNo());
        assertNull(RecorderUtil.getVideoPath(context, 0, param).getPath());
        assertNull(RecorderUtil.getPicturePath(context, 4, 2, 3));
    }

    @Test
    public void updateVideoPathMovesOutOfTemp() throws Exception {
        String temp = RecorderUtil.getVideoPath(context, 1, videoParam(0, 0)).getPath();
        new File(temp).createNewFile();
        // Moving out of temp renames the file and rewrites its row, and the result is 0.
        assertEquals(0, RecorderUtil.updateVideoPath(context, temp));
        String moved = temp.replace("/merge/temp/", "/merge/");
        assertTrue(new File(moved).exists());
        assertFalse(new File(temp).exists());
        assertEquals(Collections.singletonList(moved), rows());

        // A path already outside temp is left alone and still gives 0.
        assertEquals(0, RecorderUtil.updateVideoPath(context, moved));
        assertEquals(Collections.singletonList(moved), rows());
    }

    @Test
    @Config(shadows = ShadowCardStatFs.class)
    public void cleanUpDeletesOldestUntilThresholdPlusLimit() throws Exception {
        ShadowCardStatFs.card = root;
        File newest = recording("c.mp4", 3000);
        File oldest = recording("a.mp4", 1000);
        File middle = recording("b.mp4", 2000);
        File last = recording("d.mp4", 4000);
        StorageUtil.setCapacityLeftInSdcard(7);
        // capacityRemoveLimit is static, so finally restores it for the other tests.
        int removeLimit = StorageUtil.capacityRemoveLimit;
        StorageUtil.capacityRemoveLimit = 1;
        try {
            // 6 MB free is under 7: clean-up runs until 8 MB are free
            assertTrue(RecorderUtil.checkSpaceAndDelete(context, root.getPath(), 0, 0));
            assertFalse(oldest.exists() || middle.exists());
            assertTrue(newest.exists() && last.exists());
            assertEquals(Arrays.asList(newest.getPath(), last.getPath()), rows());
            assertTrue(errors.isEmpty());

            StorageUtil.setCapacityLeftInSdcard(20);
            // A threshold of 20 MB exceeds the whole 10 MB card. Every remaining row is removed,
            // the space still falls short, and the result is false with one SPACELIMIT.
            assertFalse(RecorderUtil.checkSpaceAndDelete(context, root.getPath(), 0, 0));
            assertTrue(rows().isEmpty());
            assertEquals(Collections.singletonList(QCarError.QCAR_ERROR_CODE_SPACELIMIT), errors);

            assertFalse(RecorderUtil.checkSpaceAndDelete(context, root + "/absent", 0, 0));
            assertEquals(QCarError.QCAR_ERROR_CODE_RECODER_PATH_INVALID, (int) errors.get(1));
        } finally {
            StorageUtil.capacityRemoveLimit = removeLimit;
        }
    }

    @Test
    public void rescansIndexRecordingsOnce() throws Exception {
        // Gives the scan folders to walk; the lock-video and picture files placed in them must not
        // be indexed.
        new File(root, "merge").mkdirs();
        new File(root, "LockVideo").mkdirs();
        new File(root, "Pic").mkdirs();
        File main = new File(root, "main_0_0_20260101000000.mp4");
        File merge = new File(root, "merge/merge_0_20260101000001.mp4");
        for (File file : new File[]{main, merge, new File(root, "LockVideo/main_0_0_1.mp4"), new File(root, "Pic/pic_0_0_1.jpeg")}) {
            file.createNewFile();
        }
        // Main is the older file, and the rows come out in that order.
        main.setLastModified(1000000);
        merge.setLastModified(2000000);

        // Two scans run back to back, yet each recording gets only one row.
        RecorderUtil.scanDirectoryAndInsertRealize(context);
        QCarRecorderSetting setting = new QCarRecorderSetting();
        setting.startScanDirectory(context);
        assertTrue(setting.isScanDirectory());
        assertEquals(Arrays.asList(main.getPath(), merge.getPath()), rows());

        // A forced rescan adds no duplicate rows either.
        setting.forceScanUpdateDirectory(context);
        assertEquals(Arrays.asList(main.getPath(), merge.getPath()), rows());
    }

    @Test
    public void nestedDatabaseUsersShareOneHandle() {
        RecorderSQLiteOpenHelper helper = RecorderUtil.getRsqliteHelper(context);
        DatabaseManager manager = DatabaseManager.getInstance(helper);
        SQLiteDatabase scan = manager.acquireWritableDatabase();
        // A second acquire while the first is held returns the same handle.
        assertSame(scan, manager.acquireReadableDatabase());
        helper.insertRecorder("/x.mp4", 1);
        // The helper's own calls run while the manager holds the handle and leave it open. An
        // empty table gives null.
        assertEquals("/x.mp4", helper.queryFirstRecorderPathAndDelete());
        assertNull(helper.queryFirstRecorderPathAndDelete());
        assertTrue(scan.isOpen());
        // Two acquires need two releases: only the second release closes the handle.
        manager.release();
        assertTrue(scan.isOpen());
        manager.release();
        assertFalse(scan.isOpen());
    }
}
