/*
 * Callback receiving one channel's audio data as a byte array.
 */
package com.galrenex.qcarapi.cb;

import androidx.annotation.Keep;

@Keep
public interface IQCarAudioDataCB {
    @Keep
    void onAudioChannelStream(int channelIn, byte[] buffer, int dataBytes);
}
