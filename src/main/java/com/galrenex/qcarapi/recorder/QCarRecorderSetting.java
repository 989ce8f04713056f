/*
 * Forwards the storage root path and the remaining-capacity setting to StorageUtil, and directory
 * scans to RecorderUtil. The only state this class holds itself is the scanDirectory flag.
 */
package com.galrenex.qcarapi.recorder;

import android.content.Context;

import androidx.annotation.Keep;

import com.galrenex.qcarapi.util.QCarLog;
import com.galrenex.qcarlib.utils.RecorderUtil;
import com.galrenex.qcarlib.utils.StorageUtil;

@Keep
public class QCarRecorderSetting {
    public String TAG = QCarRecorderSetting.class.getSimpleName();
    /**
     * startScanDirectory sets this to true and nothing here resets it. forceScanUpdateDirectory
     * leaves it unchanged.
     */
    public boolean scanDirectory = false;

    @Keep
    public void setRootStoragePath(String rootpath) {
        QCarLog.e(QCarLog.LOG_MODULE_RECORDER, TAG, "setRootStoragePath = " + rootpath);
        StorageUtil.setRootStoragePath(rootpath);
    }

    @Keep
    public void setCapacityLeftInSdcard(int capacity) {
        StorageUtil.setCapacityLeftInSdcard(capacity);
    }

    @Keep
    public int getCapacityLeftInSdcard() {
        return StorageUtil.getCapacityLeftInSdcard();
    }

    @Keep
    public boolean isScanDirectory() {
        return scanDirectory;
    }

    @Keep
    public void startScanDirectory(Context context) {
        scanDirectory = true;
        RecorderUtil.scanDirectoryAndInsert(context);
    }

    @Keep
    public void forceScanUpdateDirectory(Context context) {
        RecorderUtil.forceUpdateScanDirectory(context);
    }
}
