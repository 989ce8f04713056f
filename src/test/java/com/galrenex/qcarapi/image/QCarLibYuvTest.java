/*
 * Plain JUnit tests of the native YUV conversions behind QCarLibYuv, run against the qcarlibyuv
 * library, which is loaded once for the class. The frames are tiny and built by hand, from listed
 * bytes or from regions(), so every output byte can be checked against an exact expected value.
 */
package com.galrenex.qcarapi.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class QCarLibYuvTest {
    static final int I420 = fourcc("I420");
    static final int NV12 = fourcc("NV12");

    @BeforeClass
    public static void load() {
        // Needs qcarlibyuv on java.library.path; without it, loadLibrary throws and every test in
        // the class fails.
        System.loadLibrary("qcarlibyuv");
    }

    static int fourcc(String name) {
        // Packs the characters little endian with the first in the low byte, so "NV12" is 'N' |
        // 'V' << 8 | '1' << 16 | '2' << 24.
        return name.charAt(0) | name.charAt(1) << 8 | name.charAt(2) << 16 | name.charAt(3) << 24;
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /**
     * A 4x4 I420 frame whose 2x2 regions are 0 (top left) to 3: luma 10 + 20 * region, and per
     * region one U of 100 + region and one V of 200 + region.
     */
    static byte[] regions() {
        byte[] frame = new byte[24];
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                frame[y * 4 + x] = (byte) (10 + 20 * ((y / 2) * 2 + x / 2));
            }
        }
        for (int region = 0; region < 4; region++) {
            frame[16 + region] = (byte) (100 + region);
            frame[20 + region] = (byte) (200 + region);
        }
        return frame;
    }

    @Test
    public void nv12ToYv12() {
        byte[] nv12 = bytes(1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21);
        byte[] yv12 = new byte[12];
        assertEquals(0, QCarLibYuv.nv12ConvertYV12(nv12, 4, 2, yv12));
        // NV12 interleaves U and V after the luma. YV12 keeps the 4x2 luma and then puts the V
        // plane (20, 21) before the U plane (10, 11).
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 20, 21, 10, 11), yv12);
    }

    @Test
    public void scaleI420() {
        byte[] half = new byte[6];
        assertEquals(0, QCarLibYuv.yuv420Scale(regions(), 4, 4, 3, half, 2, 2));
        // Each region is flat, so its single output luma is exact. 102 and 202 are the means 101.5
        // and 201.5 of the four chroma samples, rounded up.
        assertArrayEquals(bytes(10, 30, 50, 70, 102, 202), half);
    }

    @Test
    public void regionOfInterest() {
        byte[] region = new byte[6];
        // The fourth argument picks a 2x2 tile in raster order, with 3 at the bottom right. The
        // eighth argument is the output fourcc and the ninth the input's. NV12 output interleaves
        // U 103 and V 203.
        assertEquals(0, QCarLibYuv.yuv420Roi(regions(), 4, 4, 3, region, 2, 2, NV12, I420));
        assertArrayEquals(bytes(70, 70, 70, 70, 103, 203), region);
        assertEquals(0, QCarLibYuv.yuv420Roi(regions(), 4, 4, 1, region, 2, 2, fourcc("YV12"), I420));
        // Tile 1 is the top right one. YV12 output puts V 201 before U 101, and every byte of the
        // reused buffer is overwritten.
        assertArrayEquals(bytes(30, 30, 30, 30, 201, 101), region);

        // Tile 4 lies past the last of the four tiles, and RGBP is a fourcc the call rejects; both
        // give a negative result.
        assertTrue(QCarLibYuv.yuv420Roi(regions(), 4, 4, 4, region, 2, 2, NV12, I420) < 0);
        assertTrue(QCarLibYuv.yuv420Roi(regions(), 4, 4, 0, region, 2, 2, fourcc("RGBP"), I420) < 0);
    }
}
