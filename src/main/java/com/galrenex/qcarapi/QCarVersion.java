/*
 * Returns the SDK version string and logs it under the recorder module on every call; both
 * literals must match.
 */
package com.galrenex.qcarapi;

import androidx.annotation.Keep;

import com.galrenex.qcarapi.util.QCarLog;

@Keep
public class QCarVersion {
    public static String TAG = "QCarVersion";
    //注意SDK修改同步更改此version字符
    @Keep
    public static String qcarGetVersion(){
        QCarLog.i(QCarLog.LOG_MODULE_RECORDER,TAG,"DVR_SDK_Version_3.5.0");
        return "DVR_SDK_Version_3.5.0";
    }
}
