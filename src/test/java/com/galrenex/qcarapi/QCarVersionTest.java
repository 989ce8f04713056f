/*
 * Pins the SDK version string and the texts getErrTextByCode gives for three error codes, and
 * checks that the unknown code -9 gets the fallback text.
 */
package com.galrenex.qcarapi;

import static org.junit.Assert.assertEquals;

import com.galrenex.qcarapi.util.QCarError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QCarVersionTest {
    @Test
    public void versionAndErrorTexts() {
        assertEquals("DVR_SDK_Version_3.5.0", QCarVersion.qcarGetVersion());
        // The texts are compared character for character, so any change of wording fails here.
        assertEquals("SD卡存储空间低于设置阈值，如果没有设置，默认为2GB",
                QCarError.getErrTextByCode(QCarError.QCAR_ERROR_CODE_SPACELIMIT));
        assertEquals("没有找打有效的移动存储设备",
                QCarError.getErrTextByCode(QCarError.QCAR_ERROR_CODE_STORAGE_DEVICE_NOT_FOUND));
        assertEquals("Camera Unplug", QCarError.getErrTextByCode(QCarError.QCAR_ERROR_CODE_CAMERA_REMOVED));
        assertEquals("Error Unknow", QCarError.getErrTextByCode(-9));
    }
}
