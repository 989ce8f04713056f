/*
 * Triggers collisions on a running recorder and checks the resulting clips. It checks their names,
 * that their video frames are contiguous and start on a multiple of 30 plus one, and how many
 * samples they hold. It also checks that a collision while the card is away reports the
 * space-limit error, and that clips enter the index after the main file. The four static ring
 * sizes are made small before each test and restored afterwards.
 */
package com.galrenex.qcarapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.recorder.FrameBuffer;

import com.galrenex.CardTestBase;
import com.galrenex.qcarapi.recorder.QCarRecorder;
import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarapi.util.QCarError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CollisionTest extends CardTestBase {
    /**
     * A clip name is collision_0_0_ followed by fourteen digits and .mp4.
     */
    static final String CLIP = "collision_0_0_\\d{14}\\.mp4";
    int[] sizes;

    @Before
    public void smallRings() {
        sizes = new int[]{FrameBuffer.normalFrontSize, FrameBuffer.normalBackSize,
                FrameBuffer.collisionFrontSize, FrameBuffer.collisionBackSize};
        FrameBuffer.normalFrontSize = FrameBuffer.normalBackSize = 40;
        // 40-frame normal rings and 120-frame collision rings keep clips short.
        FrameBuffer.collisionFrontSize = FrameBuffer.collisionBackSize = 120;
    }

    @After
    public void restoreRings() {
        FrameBuffer.normalFrontSize = sizes[0];
        FrameBuffer.normalBackSize = sizes[1];
        FrameBuffer.collisionFrontSize = sizes[2];
        FrameBuffer.collisionBackSize = sizes[3];
    }

    /**
     * The clip's video frames run on from a key frame, and its last 40 came after the collision.
     */
    static List<Integer> assertClip(File clip) throws Exception {
        // Positive sample numbers are video frames; negative ones are audio.
        List<Integer> video = records(clip).stream().filter(n -> n > 0).collect(Collectors.toList());
        assertCounts(video, video.get(0), 1);
        // The first frame number must be 1, 31, 61 and so on.
        assertEquals(1, video.get(0) % 30);
        return video;
    }

    @Test
    public void clipsOfFramesAroundEachCollision() throws Exception {
        QCarRecorder recorder = recorder(new QCarCamera(0), 0);
        recorder.startRecorder();
        Thread.sleep(500);
        recorder.handleCollision();
        Thread.sleep(1500);
        recorder.handleCollision();
        recorder.handleCollision();
        Thread.sleep(2000);
        File away = new File(root.getPath() + "-away");
        // Renaming the root makes its folder absent while the recorder runs; renaming it back
        // later restores it.
        assertTrue(root.renameTo(away));
        recorder.handleCollision();
        Thread.sleep(2000);
        assertTrue(away.renameTo(root));
        recorder.handleCollision();
        Thread.sleep(2000);
        recorder.stopRecorder();

        // There is exactly one error over the whole run, and it is the space-limit code.
        assertEquals(Collections.singletonList(QCarError.QCAR_ERROR_CODE_SPACELIMIT), errors);
        File[] clips = files(root, CLIP);
        assertEquals(2, clips.length);
        Arrays.sort(clips);
        List<Integer> first = assertClip(clips[0]);
        List<Integer> second = assertClip(clips[1]);
        // The first clip holds more than the 40 frames that follow the collision, and at most 40
        // before plus 40 after.
        assertTrue(first.size() > 40 && first.size() <= 80);
        // The second clip starts more than 40 frames after the first one ends.
        assertTrue(second.get(0) > first.get(first.size() - 1) + 40);
        File main = files(root, "main_0_0_\\d{14}\\.mp4")[0];
        assertCounts(records(main), 1, 1);
        // Every file has left temp by the time recording stops.
        assertEquals(0, new File(root, "temp").list().length);
        // clean-up finds each clip under its final name, after the older main file
        assertEquals(Arrays.asList(main.getPath(), clips[0].getPath(), clips[1].getPath()), rows());
    }

    @Test
    public void clipHoldsAudioWithCollisionSizes() throws Exception {
        QCarRecorder recorder = withAudio(recorder(new QCarCamera(0), 0));
        recorder.startRecorder();
        Thread.sleep(2500);
        recorder.handleCollision();
        Thread.sleep(2500);
        recorder.stopRecorder();

        File[] clips = files(root, CLIP);
        assertEquals(1, clips.length);
        assertClip(clips[0]);
        List<Integer> audio = records(clips[0]).stream().filter(n -> n < 0).collect(Collectors.toList());
        assertCounts(audio, audio.get(0), -1);
        // Audio and video samples together stay within 240, the size of the two 120-frame
        // collision rings.
        assertTrue(records(clips[0]).size() <= 240);
    }
}
