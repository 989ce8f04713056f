/*
 * A facade that joins a QRecorderCore to a Recorder muxer. The constructor sets the muxer as the
 * core's data sink, so the core's output goes to that muxer. Inputs, parameters and the
 * encoder-stream callback are passed to the core. The path callback, file segmenting, lock-video
 * settings and collisions go to the muxer. Start calls reach only the core. stopRecorder and
 * stopMergeRecorder also stop the muxer, but stopSubRecorder does not.
 */
package com.galrenex.qcarapi.recorder;

import android.content.Context;

import androidx.annotation.Keep;

import app.sdk.media.recorder.Recorder;

import com.galrenex.qcarapi.cb.IQCarRecorderVideoPathCB;
import com.galrenex.qcarapi.cb.IQCarVideoEncoderStreamCB;
import com.galrenex.qcarapi.stream.QCarAudio;
import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarapi.util.QCarLog;
import com.galrenex.qcarlib.recorder.QRecorderCore;

@Keep
public class QCarRecorder {
    public static final String TAG = "QCarRecorder";

    /**
     * Both fields are public and non-final, and the constructor sets them. The methods differ in
     * whether they check for null before forwarding.
     */
    public QRecorderCore qRecorderCore = null;
    public Recorder qMediaMuxer = null;

    /**
     * Each field keeps a reference to the caller's object, so later edits to its public fields
     * show through here. Only the sub parameter has a getter; the main one is read through its
     * field.
     */
    public QCarEncParam.EncVideoParam mainEVParam = null;
    public QCarEncParam.EncVideoParam subEVParam = null;

    /**
     * The core is created first, then the muxer from the context. setDataSink then links the two
     * before any start call can run.
     */
    public QCarRecorder(Context context) {
        qRecorderCore = new QRecorderCore();
        qMediaMuxer = new Recorder(context);
        qRecorderCore.setDataSink(qMediaMuxer);
    }

    /**
     * The same flag is sent to both the core and the muxer, so neither side records audio while
     * the other does not.
     */
    public void setAudioEnable(boolean enabled) {
        if( null != qRecorderCore ) {
            qRecorderCore.setAudioEnabled(enabled);
        }
        if( null != qMediaMuxer ) {
            qMediaMuxer.setAudioEnabled(enabled);
        }
    }

    public void setAudioChannel(int channel) {
        if( null != qRecorderCore ) {
            qRecorderCore.setAudioChannel(channel);
        }
    }

    public void setQCarAudio(QCarAudio qCarAudio) {
        if( null != qRecorderCore ) {
            qRecorderCore.setAudioStream(qCarAudio);
        }
    }

    public void setQCarCamera(QCarCamera qCarCamera) {
        if( null != qRecorderCore ) {
            qRecorderCore.setCamera(qCarCamera);
        }
    }

    /**
     * The path callback is stored on the muxer, not the core.
     */
    @Keep
    public void registerRecorderVideoPathCB(IQCarRecorderVideoPathCB cb) {
        if( null != qRecorderCore ) {
            qMediaMuxer.setPathCallback(cb);
        }
    }

    @Keep
    public void registerEncoderStreamCB(IQCarVideoEncoderStreamCB cb) {
        if( null != qRecorderCore ) {
            qRecorderCore.registerEncoderStreamCB(cb);
        }
    }

    @Keep
    public void setMainEncVideoParam(QCarEncParam.EncVideoParam encParam) {
        mainEVParam = encParam;
        qRecorderCore.setVideoParam(encParam);
    }

    @Keep
    public QCarEncParam.EncVideoParam getSubEncVideoParam() {
        return subEVParam;
    }

    @Keep
    public void setEncAudioParam(QCarEncParam.EncAudioParam param) {
        if( null != qRecorderCore ) {
            qRecorderCore.setAudioParam(param);
        }
    }

    @Keep
    public void setSubEncVideoParam(QCarEncParam.EncVideoParam encParam) {
        subEVParam = encParam;
        qRecorderCore.setSubVideoParam(encParam);
    }

    /**
     * auto_split goes to setSegmentMode and split_threshold goes to setFileCutThreshold. Recorder
     * defines the meaning of both values.
     */
    @Keep
    public void setFileSegmentThreshold(int auto_split, int split_threshold) {
        qMediaMuxer.setSegmentMode(auto_split);
        qMediaMuxer.setFileCutThreshold(split_threshold);
    }

    /**
     * All three lock settings are passed together in one configure call on the muxer.
     */
    @Keep
    public void setLockVideo(boolean enable, int lockSegmentMode, int lockThreshold){
        qMediaMuxer.configure(enable, lockSegmentMode, lockThreshold);
    }

    public void startRecorder() {
        if( null != qRecorderCore ) {
            qRecorderCore.startMainRecording();
        }
    }

    public void startSubRecorder() {
        if( null != qRecorderCore ) {
            qRecorderCore.startSubRecording();
        }
    }

    public void startMergeRecorder() {    /*合并录像*/
        if( null != qRecorderCore ) {
            qRecorderCore.startMergeRecording();
        }
    }

    /**
     * The core stops its main recording first, and then the muxer is stopped.
     */
    public void stopRecorder() {
        qRecorderCore.stopMainRecording();
        qMediaMuxer.stopMuxer();
    }

    /**
     * Only the core is told to stop here; the muxer keeps running.
     */
    public void stopSubRecorder() {
        qRecorderCore.stopSubRecording();
    }

    /**
     * This follows the same order as stopRecorder: stop the core's merge recording, then stop the
     * muxer.
     */
    public void stopMergeRecorder() {
        qRecorderCore.stopMergeRecording();
        qMediaMuxer.stopMuxer();
    }

    /**
     * Only the muxer reacts to a collision, by starting its collision writer. The core is not told.
     */
    public void handleCollision() {
        QCarLog.i(QCarLog.LOG_MODULE_COLLISION, TAG, " handleCollision call");
        qMediaMuxer.setCollision();
    }
}
