/*
 * Defines numeric error types and error codes for camera and recording failures, a callback that
 * receives them, and a lookup that turns an error code into readable text. Callers can pass the
 * errCode from onError to getErrTextByCode.
 */
package com.galrenex.qcarapi.util;

import androidx.annotation.Keep;

/**
 * @Description: 错误回调
 */
@Keep
public class QCarError {
    /**
     * Type values reuse -1 and -2, the same numbers as the first two error codes, so a value only
     * means something together with the parameter it arrived in.
     */
    public static int QCAR_ERROR_TYPE_AIS_ACTIVITY = -1;   // ais错误回调
    public static int QCAR_ERROR_TYPE_AIS_SERVER = -2;

    public static int QCAR_ERROR_CODE_SPACELIMIT = -1;
    public static int QCAR_ERROR_CODE_SDCARD_CREATE_FILE_FAILED = -2;
    public static int QCAR_ERROR_CODE_RECODER_PATH_INVALID = -3;
    public static int QCAR_ERROR_CODE_SDCARD_OUT_IN_RECODER = -4;
    public static int QCAR_ERROR_CODE_TAKE_PIC_FAILED = -5;
    public static int QCAR_ERROR_CODE_SDCARD_WRITE_VIDEO_LOST = -6;
    public static int QCAR_ERROR_CODE_RECORDER_STOP_MUXER_FAILED = -7;
    public static int QCAR_ERROR_CODE_STORAGE_DEVICE_NOT_FOUND = -8;
    /**
     * Codes jump from -8 to -16, and -9 through -15 have neither a constant nor a text.
     */
    public static int QCAR_ERROR_CODE_CAMERA_REMOVED = -16;


    @Keep
    public interface OnErrorCB {
        /**
         * errType carries a QCAR_ERROR_TYPE value and errCode a QCAR_ERROR_CODE value.
         */
        void onError(int errType, int errCode, byte[] errData, int csiphyNum, int channel);
    }

    @Keep
    public static String getErrTextByCode(int errCode) {
        String errText = "Error Unknow";
        // Cases are literal numbers matching the constants above, and any other code, for example
        // -9, matches no case and keeps "Error Unknow".
        switch (errCode) {
            case -1:
                errText = "SD卡存储空间低于设置阈值，如果没有设置，默认为2GB";
                break;
            case -2:
                errText = "创建混合器失败，SD卡异常";
                break;
            case -3:
                errText = "无效的录像存储路径";
                break;
            case -4:
                errText = "录像中，SD卡被拔出";
                break;
            case -5:
                errText = "拍照失败";
                break;
            case -6:
                errText = "写卡速度慢，存在丢帧";
                break;
            case -7:
                errText = "停止混合器失败，该录制文件异常";
                break;
            case -8:
                errText = "没有找打有效的移动存储设备";
                break;
            case -16:
                errText = "Camera Unplug";
                break;
        }
        return errText;
    }
 }
