/*
 * Declares native entry points for YUV 4:2:0 byte arrays, named for region of interest, scaling
 * and NV12 to YV12 conversion. Their bodies live in a native library that must be loaded before
 * the first call, and each returns an int.
 */
package com.galrenex.qcarapi.image;

import androidx.annotation.Keep;

@Keep
public class QCarLibYuv {

    @Keep
    public static native int yuv420Roi(byte[] srcData, int srcWidth, int srcHeight,
                                       int ROIMode,
                                       byte[] dstData, int dstWidth, int dstHeight,
                                       int dst_yuv_format,
                                       int fourcc_cap);

    @Keep
    public static native int yuv420Scale(byte[] srcData, int srcWidth, int srcHeight,
                                         int ScaleMode,
                                         byte[] dstData, int dstWidth, int dstHeight);

    @Keep
    public static native int nv12ConvertYV12(byte[] nv12Data, int width, int height, byte[] yv12Data);
}
