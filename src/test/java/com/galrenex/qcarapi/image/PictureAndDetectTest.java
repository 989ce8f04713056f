/*
 * Robolectric tests, run with native graphics, cover two things: taking one JPEG from a camera,
 * and polling cameras for what is plugged into their inputs. take() drives QCarPicWriter to the
 * end of its encoder thread. The picture tests then check the file's name, size and content, or
 * that each failure reports QCAR_ERROR_CODE_TAKE_PIC_FAILED through errors. The detection test
 * registers a listener on a newly built QCarCamInDetectHelper and gives it two cameras with
 * different input counts and intervals. It then counts the rows reported while its thread runs.
 */
package com.galrenex.qcarapi.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galrenex.CardTestBase;
import com.galrenex.qcarapi.helper.QCarCamInDetectHelper;
import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarapi.util.QCarError;
import com.galrenex.qcarlib.utils.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureAndDetectTest extends CardTestBase {

    String take(QCarCamera camera, int format) {
        // The 1 passed here comes back as the second number of the file name, as in pic_2_1 for
        // camera 2.
        QCarPicWriter writer = new QCarPicWriter(context, camera, 1, 320, 240, format);
        writer.startJpegEncoderThread();
        // getPicPath() is read only after the encoder thread has ended, so the caller decodes a
        // finished file.
        writer.waitJpenEncorderEnd();
        return writer.getPicPath();
    }

    @Test
    public void picturesShowThePreviewFrame() {
        // 0 is neither named format, yet it must still give the same picture.
        for (int format : new int[]{QCarCamera.YUV420_NV12, QCarCamera.YUV420_NV21, 0}) {
            String path = take(new QCarCamera(2), format);
            assertTrue(path, path.matches(root + "/Pic/pic_2_1_\\d{14}\\.jpeg"));
            Bitmap picture = BitmapFactory.decodeFile(path);
            assertEquals(320, picture.getWidth());
            assertEquals(240, picture.getHeight());
            // the stand-in's frame is bright above and dark below
            assertTrue(Color.red(picture.getPixel(160, 60)) > 180);
            assertTrue(Color.red(picture.getPixel(160, 180)) < 70);
        }
        assertTrue(errors.isEmpty());
    }

    @Test
    public void pictureFailuresReportTakePicFailed() throws Exception {
        QCarCamera camera = new QCarCamera(0);
        StorageUtil.setRootStoragePath(root + "/absent");
        assertNull(take(camera, QCarCamera.YUV420_NV12));
        StorageUtil.setRootStoragePath(root.getPath());
        // A plain file named Pic now stands where the picture folder goes, and it stays there for
        // the next case too.
        new File(root, "Pic").createNewFile();
        take(camera, QCarCamera.YUV420_NV12);
        // Unplugs input 1, the number take() passes to the writer.
        camera.inputConnected[1] = false;
        take(camera, QCarCamera.YUV420_NV12);
        // Exactly three codes means each failing take() reported once and nothing else reported.
        assertEquals(Collections.nCopies(3, QCarError.QCAR_ERROR_CODE_TAKE_PIC_FAILED), errors);
    }

    @Test
    public void detectionReportsEveryInputOnEachPoll() throws Exception {
        List<int[]> reports = new CopyOnWriteArrayList<>();
        // Clears the singleton so that getInstance builds a helper with this listener.
        QCarCamInDetectHelper.objDetectCamInst = null;
        QCarCamInDetectHelper helper = QCarCamInDetectHelper.getInstance(
                (cam, input, status, connected) -> reports.add(new int[]{cam, input, status, connected ? 1 : 0}));
        QCarCamera first = new QCarCamera(0);
        QCarCamera second = new QCarCamera(1);
        first.inputConnected[1] = false;
        second.removed = true;
        // Each row is the camera, the input count and the detect time in ms.
        int[][] params = {{0, 2, 100}, {1, 4, 300}};
        for (int[] p : params) {
            QCarCamInDetectHelper.InputParam param = new QCarCamInDetectHelper.InputParam();
            param.qCarCamera = p[0] == 0 ? first : second;
            param.inputNum = p[1];
            param.detectTime = p[2];
            helper.setInputParam(param);
        }
        helper.startDetectThread();
        // polls every (100 + 300) / 2 ms: at 0, 200 and 400
        Thread.sleep(550);
        helper.stopDetectThread();
        int count = reports.size();
        // A further 300 ms with no new rows shows that the thread stopped polling.
        Thread.sleep(300);
        assertEquals(count, reports.size());
        // Three polls of 2 + 4 inputs give 18 rows.
        assertEquals(18, count);
        // Within a poll, the first camera's inputs come before the second's, in setInputParam
        // order. The unplugged input reports status 0 and not connected. Every input of the
        // removed camera reports status -16 and not connected.
        int[][] poll = {{0, 0, 0, 1}, {0, 1, 0, 0}, {1, 0, -16, 0}, {1, 1, -16, 0}, {1, 2, -16, 0}, {1, 3, -16, 0}};
        for (int i = 0; i < count; i++) {
            assertArrayEquals(Arrays.toString(reports.get(i)), poll[i % 6], reports.get(i));
        }
    }
}
