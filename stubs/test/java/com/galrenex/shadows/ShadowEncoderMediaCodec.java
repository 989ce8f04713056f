/*
 * Stand-in for the hardware video encoder, a device that is not rebuilt here: a Robolectric
 * shadow of MediaCodec that marks key frames as an encoder does. Robolectric's own codec copies
 * each input to the output with the input's flags, so it never makes a key frame.
 */
package com.galrenex.shadows;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;

/**
 * A video encoder (one configured with an I-frame interval) marks the first frame, every frame
 * that starts a new I-frame interval, and the frame after a sync frame was asked for.
 */
@Implements(MediaCodec.class)
public class ShadowEncoderMediaCodec extends ShadowMediaCodec {
    public long framesSinceKey = -1;
    public boolean syncRequested = false;

    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        MediaFormat format = getInputFormat();
        if (format != null && format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
            long interval = Math.max(1, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)
                    * format.getInteger(MediaFormat.KEY_FRAME_RATE));
            framesSinceKey++;
            if (framesSinceKey == 0 || framesSinceKey >= interval || syncRequested) {
                flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                framesSinceKey = 0;
                syncRequested = false;
            }
        }
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        // Only a sync-frame request has an effect here. Other parameters, such as a new video
        // bitrate, are dropped, whereas a real MediaCodec applies them.
        if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) {
            syncRequested = true;
        }
    }
}
