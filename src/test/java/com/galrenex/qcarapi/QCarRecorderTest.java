/*
 * Records one second of camera 0's channel 1 with the root set through the public setting, then
 * checks the result. It expects one main file named for that camera and channel, contiguous
 * frames, an empty temp folder, and one index row for the file.
 */
package com.galrenex.qcarapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrenex.CardTestBase;
import com.galrenex.qcarapi.recorder.QCarRecorder;
import com.galrenex.qcarapi.recorder.QCarRecorderSetting;
import com.galrenex.qcarapi.stream.QCarAudio;
import com.galrenex.qcarapi.stream.QCarCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class QCarRecorderTest extends CardTestBase {

    @Test
    public void recordsMainStreamFile() throws Exception {
        new QCarRecorderSetting().setRootStoragePath(root.getPath());
        QCarRecorder recorder = new QCarRecorder(context);
        recorder.setMainEncVideoParam(videoParam(0, 1));
        recorder.setEncAudioParam(audioParam());
        recorder.setQCarCamera(new QCarCamera(0));
        recorder.setQCarAudio(new QCarAudio());
        recorder.setFileSegmentThreshold(0, 100 << 20);
        recorder.startRecorder();
        Thread.sleep(1000);
        recorder.stopRecorder();

        File[] files = files(root, "main_0_1_\\d{14}\\.mp4");
        assertEquals(1, files.length);
        // Audio is never enabled here, so counting from 1 by 1 only holds if no negative audio
        // sample was written.
        assertCounts(records(files[0]), 1, 1);
        assertEquals(0, new File(root, "temp").list().length);
        assertEquals(Collections.singletonList(files[0].getPath()), rows());
    }
}
