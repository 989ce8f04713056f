/*
 * Stand-in for the car's audio capture, a device that is not rebuilt here. It keeps only the
 * members that the SDK calls and makes synthetic PCM in place of the microphone's.
 */
package com.galrenex.qcarapi.stream;

import androidx.annotation.Keep;

/**
 * Per audio channel, a started stream hands out one chunk of CHUNK_BYTES of 16-bit mono PCM at
 * SAMPLE_RATE each time one is due, and null otherwise. A chunk's first four bytes hold its
 * number negated (big endian), so that chunks read apart from the camera's frames.
 */
@Keep
public class QCarAudio {
    public static final int CHANNEL_NUM = 4;
    public static final int SAMPLE_RATE = 16000;
    public static final int CHUNK_BYTES = 512;
    public static final long CHUNK_NS = 1000000000L * (CHUNK_BYTES / 2) / SAMPLE_RATE;

    public boolean[] started = new boolean[CHANNEL_NUM];
    public int[] chunkCount = new int[CHANNEL_NUM];
    public long[] nextChunkNs = new long[CHANNEL_NUM];

    public synchronized void startAudioStream(int channel) {
        started[channel] = true;
        chunkCount[channel] = 0;
        nextChunkNs[channel] = System.nanoTime();
    }

    public synchronized void closeAudioStream(int channel) {
        started[channel] = false;
    }

    public synchronized byte[] getAudioBuffer(int channel) {
        if (!started[channel] || System.nanoTime() < nextChunkNs[channel]) {
            return null;
        }
        nextChunkNs[channel] += CHUNK_NS;
        int number = -(++chunkCount[channel]);
        byte[] chunk = new byte[CHUNK_BYTES];
        for (int i = 0; i < 4; i++) {
            chunk[i] = (byte) (number >>> (8 * (3 - i)));
        }
        // a quiet saw tooth after the number
        for (int i = 4; i < CHUNK_BYTES; i += 2) {
            chunk[i + 1] = (byte) (i % 64);
        }
        return chunk;
    }
}
