/*
 * Checks FrameBuffer's ring with the front sizes shrunk to 4: when it becomes ready, how a full
 * ring drops and counts frames in normal and collision mode, how the newest slot is reused while
 * nothing is read, and that stopping wakes a blocked reader. The sizes are static, so they are
 * saved before each test and restored after it, leaving other tests on the real values.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameBufferTest {
    int normalFront;
    int collisionFront;

    @Before
    public void smallRing() {
        normalFront = FrameBuffer.normalFrontSize;
        collisionFront = FrameBuffer.collisionFrontSize;
        FrameBuffer.normalFrontSize = 4;
        FrameBuffer.collisionFrontSize = 4;
    }

    @After
    public void restoreRing() {
        FrameBuffer.normalFrontSize = normalFront;
        FrameBuffer.collisionFrontSize = collisionFront;
    }

    /**
     * Adds frames whose timestamps are their numbers; a negative number is a key frame.
     */
    static void add(FrameBuffer buffer, int... numbers) {
        for (int number : numbers) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Offset 0, size 4, presentation time equal to the absolute number, and the key-frame
            // flag only for negative numbers. So -8 becomes a key frame at 8 µs.
            info.set(0, 4, Math.abs(number), number < 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            buffer.addFrame(ByteBuffer.allocate(4), info, true);
        }
    }

    static List<Long> read(FrameBuffer buffer, int count) {
        List<Long> times = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            times.add(buffer.readFrame().timestampUs);
        }
        return times;
    }

    @Test
    public void fullRingDropsAndCountsFrames() {
        for (boolean collision : new boolean[]{false, true}) {
            FrameBuffer buffer = new FrameBuffer();
            buffer.setCollisionMode(collision);
            add(buffer, 1, 2, 3);
            // Three frames are fewer than the front size of 4, so the buffer is not ready yet; the
            // fourth makes it ready.
            assertFalse(buffer.isReady());
            add(buffer, 4);
            assertTrue(buffer.isReady());
            assertEquals(Arrays.asList(1L, 2L), read(buffer, 2));
            // 5 and 6 wrap into the slots read; then the writer meets the reader
            add(buffer, 5, 6, 7, -8);
            // Two of the four new frames found no free slot, so the dropped count is 2.
            assertEquals(2, buffer.getDropped());
            // outside collision mode the key frame 8 replaces the newest slot, 6, which the
            // reader holds back until 9 comes
            assertEquals(Arrays.asList(3L, 4L, 5L), read(buffer, 3));
            add(buffer, 9);
            // Collision mode keeps frame 6, while normal mode hands out the key frame 8 in its
            // place.
            assertEquals(Arrays.asList(collision ? 6L : 8L), read(buffer, 1));
        }
    }

    @Test
    public void newestSlotIsOverwrittenWhileNothingIsRead() {
        FrameBuffer buffer = new FrameBuffer();
        // Six frames go into a four-frame front with no reads. The overflow lands in the newest
        // slot instead of being dropped, and the oldest three stay untouched.
        add(buffer, 1, 2, 3, 4, 5, 6);
        assertEquals(0, buffer.getDropped());
        assertEquals(Arrays.asList(1L, 2L, 3L), read(buffer, 3));
    }

    @Test
    public void stopReleasesTheReader() throws Exception {
        FrameBuffer buffer = new FrameBuffer();
        add(buffer, 1);
        // got starts out non-null, so a null at the end proves readFrame returned null rather than
        // never returning.
        FrameBuffer.Frame[] got = {buffer.new Frame(ByteBuffer.allocate(0), new MediaCodec.BufferInfo(), true)};
        Thread reader = new Thread(() -> got[0] = buffer.readFrame());
        reader.start();
        // One frame is below the ready size, so after 100 ms the reader must still be blocked.
        Thread.sleep(100);
        assertTrue(reader.isAlive());
        buffer.setStopped(true);
        reader.join(1000);
        assertNull(got[0]);
    }
}
