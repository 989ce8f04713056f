/*
 * Callbacks delivering encoded video data with its codec buffer info, one for the main stream and
 * one for the sub stream.
 */
package com.galrenex.qcarapi.cb;

import android.media.MediaCodec;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public interface IQCarVideoEncoderStreamCB {
    @Keep
    void videoEncoderStreamCB(int csiNum, int channel, ByteBuffer enc_data, MediaCodec.BufferInfo bufferInfo);

    @Keep
    void subEncoderStreamCB(int csiNum, int channel, ByteBuffer enc_data, MediaCodec.BufferInfo bufferInfo);
}
