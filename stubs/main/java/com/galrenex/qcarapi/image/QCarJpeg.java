/*
 * Stand-in for the hardware JPEG encoder, a device that is not rebuilt here: it does the same
 * job in software through android.graphics.
 */
package com.galrenex.qcarapi.image;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@Keep
public class QCarJpeg {
    /**
     * YUV420 semi-planar with Cb before Cr in the chroma plane (NV12).
     */
    public static final int QUEC_YCBCR_SP = 1;
    /**
     * Chroma subsampled by two both ways.
     */
    public static final int QUEC_H2V2 = 1;

    public static final int ERROR_CREATE_FILE = -16;
    public static final int ERROR_ENCODE = -1;

    /**
     * Encodes one width x height YUV420 semi-planar frame into a JPEG file at path (bytes of the
     * path string). 0 on success, ERROR_CREATE_FILE when the file cannot be created.
     */
    public static int jpegEncoderToFile(byte[] yuv, int format, int subSample, int width, int height,
                                        byte[] path, int quality, int waitTime) {
        if (yuv == null || yuv.length < width * height * 3 / 2) {
            return ERROR_ENCODE;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = (yuv[row * width + col] & 0xff) - 16;
                int c = width * height + (row / 2) * width + (col & ~1);
                int u = (yuv[c] & 0xff) - 128;
                int v = (yuv[c + 1] & 0xff) - 128;
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new String(path))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? 0 : ERROR_ENCODE;
        } catch (FileNotFoundException e) {
            return ERROR_CREATE_FILE;
        } catch (IOException e) {
            return ERROR_ENCODE;
        } finally {
            bitmap.recycle();
        }
    }

    public static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
