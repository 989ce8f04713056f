/*
 * Captures one preview frame from a camera channel and writes it to a JPEG file on a background
 * thread. The constructor sets the channel's preview format and size; startJpegEncoderThread then
 * starts the preview stream, reads a frame into mdata through the ByteBuffer that wraps it, gets
 * the file path from RecorderUtil and encodes with QCarJpeg. It then stops the preview, drops the
 * frame buffers and reports failure through the camera error callback. waitJpenEncorderEnd joins
 * that thread.
 */
package com.galrenex.qcarapi.image;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Keep;

import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarapi.util.QCarError;
import com.galrenex.qcarapi.util.QCarLog;
import com.galrenex.qcarlib.utils.RecorderUtil;

import java.nio.ByteBuffer;

@Keep
public class QCarPicWriter {
    public String TAG = "QCarPicWriter";
    public int mCount = 0;
    public int mWidth;
    public int mHeight;
    public byte[] mdata;
    public int mChannel;
    public int mForamt;
    public int mImageFormat = QCarJpeg.QUEC_YCBCR_SP;
    public int mImageSubSample = QCarJpeg.QUEC_H2V2;
    public int mQuality = 90;
    public Context mContext;
    public QCarCamera qCarCamera = null;
    public String path;
    public Thread getBufThread = null;
    public int mWaitTime = 3000;
    public byte[] picOutFrames;
    public ByteBuffer mByteBuffer;

    public QCarPicWriter(Context context, QCarCamera cam, int linkid, int width, int height, int foramt) {
        mWidth = width;
        mHeight = height;
        // One YUV 4:2:0 frame takes width*height*3/2 bytes, e.g. 1280x720 gives 1382400;
        // mByteBuffer wraps this array so frames read into it land in mdata.
        mdata = new byte[(mWidth * mHeight * 3) / 2];
        mByteBuffer = ByteBuffer.wrap(mdata);
        picOutFrames = new byte[(mWidth * mHeight * 3) / 2];
        mChannel = linkid;
        qCarCamera = cam;
        // A zero or negative format selects NV12.
        if (foramt > 0) {
            mForamt = foramt;
        } else {
            mForamt = QCarCamera.YUV420_NV12;
        }
        mContext = context;
        qCarCamera.setPreviewStreamColorFormat(mChannel, mForamt);
        qCarCamera.setPreviewStreamSize(mChannel, mWidth, mHeight);
    }

    public String getPicPath() {
        return path;
    }

    public void startJpegEncoderThread() {
        getBufThread = new Thread(new Runnable() {
            // Shared by all failure kinds in one run, and retries end once it reaches 3; for
            // example, one missed frame then two encoder errors ends the run.
            int failCount = 0;
            int jpegEncoderResult;
            QCarCamera.FrameInfo frameInfo;

            @SuppressLint("NewApi")
            @Override
            public void run() {
                qCarCamera.startPreviewStream(mChannel);
                while (true) {
                    frameInfo = qCarCamera.getPreviewFrameInfo(mChannel, mByteBuffer);
                    if (frameInfo == null
                            || frameInfo.frameID <= 0
                            || mdata == null)
                    {
                        failCount++;
                        QCarLog.w(QCarLog.LOG_MODULE_TAK_PIC, TAG, "get preview frame info failed mCount = " + mCount);
                        if (failCount < 3) {
                            continue;
                        }
                        break;
                    }
                    int format = qCarCamera.getPreviewStreamColorFormat(mChannel);
                    // path is set before encoding, so getPicPath returns a path even when encoding
                    // then fails.
                    path = RecorderUtil.getPicturePath(mContext, RecorderUtil.MEDIA_VIDEO_TYPE_PICTURE_JPEG, qCarCamera.getCsiNum(), mChannel);
                    if (null == path) {
                        failCount++;
                        break;
                    }

                    // For any other color format nothing is encoded, and the attempt fails with no
                    // retry.
                    if (format == QCarCamera.YUV420_NV12
                            || format == QCarCamera.YUV420_NV21) {
                        jpegEncoderResult = QCarJpeg.jpegEncoderToFile(mdata, mImageFormat, mImageSubSample, mWidth, mHeight,
                                path.getBytes(), mQuality, mWaitTime);

                        // -16 is reported as a file creation failure and ends the run with no
                        // retry, unlike other negative results.
                        if(jpegEncoderResult == -16)
                        {
                            QCarLog.w(QCarLog.LOG_MODULE_TAK_PIC, TAG, "jpegEncoder failed: create file failed");
                            failCount++;
                            break;
                        }

                        if (jpegEncoderResult < 0) {
                            failCount++;
                            if (failCount < 3) {
                                continue;
                            }
                            break;
                        }
                    } else {
                        failCount++;
                        break;
                    }
                    // Success clears failCount, so no error is reported.
                    failCount = 0;
                    break;
                }
                qCarCamera.stopPreviewStream(mChannel);
                // With the buffers dropped, this writer serves a single capture; a later run fails
                // the mdata check.
                mdata = null;
                picOutFrames = null;
                // Any run that ends with failCount above zero raises the take-picture error with
                // this camera's CSI number and channel.
                if (failCount > 0
                        && QCarCamera.getOnErrorCB() != null) {
                    QCarCamera.getOnErrorCB()
                            .onError(QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY,
                                    QCarError.QCAR_ERROR_CODE_TAKE_PIC_FAILED,
                                    QCarError.getErrTextByCode(QCarError.QCAR_ERROR_CODE_TAKE_PIC_FAILED).getBytes(),
                                    qCarCamera.getCsiNum(), mChannel);
                }
                QCarLog.i(QCarLog.LOG_MODULE_TAK_PIC, TAG, "QCarCamera.stopPreviewStream  finished");
            }
        });
        getBufThread.start();
    }

    public void waitJpenEncorderEnd() {
        try {
            // getBufThread is set only by startJpegEncoderThread, so that call must come first.
            getBufThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
