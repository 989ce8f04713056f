package com.galrenex.qcarapi.cb;

import android.content.Context;

import androidx.annotation.Keep;

import com.galrenex.qcarapi.recorder.QCarEncParam;

/**
 * Per stream type, the app supplies the normal and the locked recording paths and is told the path
 * that was recorded.
 */
@Keep
public interface IQCarRecorderVideoPathCB {
    @Keep
    String getRecorderVideoPath(Context context, int streamType, QCarEncParam.EncVideoParam encParam);

    @Keep
    void notifyRecoderVideoResult(QCarEncParam.EncVideoParam encParam, String recorderVideoPath);

    @Keep
    String getRecorderLockVideoPath(Context context, int streamType, QCarEncParam.EncVideoParam encParam);
}
