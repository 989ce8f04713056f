/*
 * Declares the six calls a muxer answers. It holds no state or logic of its own, so all behaviour
 * lies with whatever implements it.
 */
package app.sdk.media.api;

import android.media.MediaFormat;

/**
 * What a muxer offers to the parts that feed it: the recorder core hands it formats and drives
 * start and stop, and the frame buffer asks it for a collision clip.
 */
public interface Recordable {
    void setCollision();

    MediaFormat getVideoFormat();

    MediaFormat getAudioFormat();

    void addMuxerFormat(MediaFormat format, int mediaDataType);

    void startMuxer(int streamType);

    void stopMuxer();
}
