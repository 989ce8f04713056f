/*
 * Runs a full recording under Robolectric. It makes a card folder, gives that folder fake
 * file-system statistics and points the recorder's storage root at it. It then sets up H.264 video
 * from camera 0's channel 0 and AAC audio, records for three seconds of real time, and prints each
 * file left directly in the card folder. All settings are made before startRecorder, and the card
 * folder exists before the root is set to it.
 */
package com.galrenex.example;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.galrenex.qcarapi.recorder.QCarEncParam;
import com.galrenex.qcarapi.recorder.QCarRecorder;
import com.galrenex.qcarapi.recorder.QCarRecorderSetting;
import com.galrenex.qcarapi.stream.QCarAudio;
import com.galrenex.qcarapi.stream.QCarCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Records three seconds of camera 0's main stream with audio onto a 4 GB card, then prints the
 * file. Robolectric is the Android host; the camera, audio and encoder are the stand-ins in
 * stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {
    @Test
    public void record() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File card = new File(context.getFilesDir(), "sdcard");
        // The folder has to exist, because the storage root is only reported while it is a
        // directory and the capacity check rejects a path that does not exist.
        card.mkdirs();
        // Total, free and available are each 1 << 20 = 1,048,576 blocks. At Robolectric's
        // 4096-byte block that is 4096 MB free, above the 2048 MB clean-up threshold.
        ShadowStatFs.registerStats(card, 1 << 20, 1 << 20, 1 << 20);
        new QCarRecorderSetting().setRootStoragePath(card.getPath());

        QCarEncParam.EncVideoParam video = new QCarEncParam.EncVideoParam();
        video.setCsiNumAndVideoChannel(0, 0);
        video.setResolution(1280, 720);
        video.setEncoderMineType(MediaFormat.MIMETYPE_VIDEO_AVC);
        video.setBitrate(4000000);
        video.setKeyFrameRate(30);
        video.setKeyIFrameInterval(1);

        QCarEncParam.EncAudioParam audio = new QCarEncParam.EncAudioParam();
        audio.setMineType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audio.setProfile(MediaFormat.KEY_AAC_PROFILE);
        audio.setProfileLevel(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audio.setSampleRate(QCarAudio.SAMPLE_RATE);
        audio.setBitRate(64000);

        QCarRecorder recorder = new QCarRecorder(context);
        recorder.setMainEncVideoParam(video);
        recorder.setEncAudioParam(audio);
        recorder.setAudioEnable(true);
        recorder.setAudioChannel(0);
        recorder.setQCarCamera(new QCarCamera(0));
        recorder.setQCarAudio(new QCarAudio());
        // Mode 0 cuts files by size in bytes, as the size tests use it; 64 << 20 is 67,108,864
        // bytes.
        recorder.setFileSegmentThreshold(0, 64 << 20);

        recorder.startRecorder();
        Thread.sleep(3000);
        recorder.stopRecorder();

        // Only plain files directly in the card folder are listed, so the temp and LockVideo
        // folders and their contents are skipped.
        for (File file : card.listFiles(File::isFile)) {
            System.out.println("recorded " + file.getPath() + " (" + file.length() + " bytes)");
        }
    }
}
