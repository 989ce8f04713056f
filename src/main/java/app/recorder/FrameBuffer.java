/*
 * Holds recent encoded audio and video frames in a ring shared by the producer, addFrame, and the
 * reader, readFrame, both guarded by the monitor of lock. The ring first grows by appending until
 * capacity frames are stored, then overwrites slots in a circle; readIndex/readCarry and
 * updateIndex/updateCarry each pair a slot with a lap count, and the writer is a lap ahead when
 * its carry is larger. Snapshot mode lets the ring grow by backSize more frames, copies them all
 * to snapshot, shrinks back to the newest frontSize frames and calls setCollision.
 */
package app.recorder;

import android.media.MediaCodec;

import com.galrenex.qcarapi.util.QCarLog;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.sdk.media.api.Recordable;

public class FrameBuffer {
    public static int normalFrontSize = 300;
    public static int normalBackSize = 300;
    public static int collisionFrontSize = 325;
    public static int collisionBackSize = 325;
    public boolean collisionMode = false;
    public int readIndex = 0;
    public int readCarry = 0;
    public int updateIndex = -1;
    public int updateCarry = 0;
    public int capacity;
    public int frontSize;
    public int backSize;
    /**
     * Counts frames not stored because the writer reached the reader's slot, including key frames
     * that replaced the newest slot.
     */
    public int dropped;
    public Vector<Frame> frames;
    public Vector<Frame> snapshot;
    public Lock lock;
    public Recordable recordable;
	public boolean snapshotMode;
    public boolean stopped;
    public static String tag = "QCodecBuffer";

    public FrameBuffer() {
        capacity = frontSize = normalFrontSize;
        backSize = normalBackSize;
        dropped = 0;
        lock = new ReentrantLock();
        snapshotMode = false;
        stopped = false;
        frames = new Vector<>();
    }

    public int getDropped() {
        return dropped;
    }

    public void setDropped(int dropped) {
        this.dropped = dropped;
    }

    public void setCallback(Recordable recordable) {
        this.recordable = recordable;
    }

    /**
     * Changes only the sizes used from now on; frames already stored are left as they are.
     */
    public void setCollisionMode(boolean on) {
        collisionMode = on;

        if (collisionMode) {
            capacity = frontSize = collisionFrontSize;
            backSize = collisionBackSize;
        } else {
            capacity = frontSize = normalFrontSize;
            backSize = normalBackSize;
        }
    }

    public void setSnapshotMode(boolean on) {
        if (on) {
            synchronized (lock) {
                // The full ring is laid out oldest first, so that the frames after the collision
                // append to it and the reader goes on through the frames it has not read.
                int unread = updateIndex + 1 - readIndex + (updateCarry > readCarry ? frontSize : 0);
                Collections.rotate(frames, -(updateIndex + 1));
                updateIndex = frontSize - 1;
                readIndex = frontSize - unread;
                readCarry = updateCarry = 0;
                // Raising capacity sends the next backSize frames down the appending branch of
                // addFrame.
                capacity = frontSize + backSize;
                snapshot = new Vector<>();
                snapshotMode = true;
            }
        } else {
            snapshotMode = false;
            capacity = frontSize;
        }
    }

    public void setStopped(boolean yes) {
        stopped = yes;
    }

    public Vector<Frame> getSnapshot() {
        return snapshot;
    }

    public void addFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
        synchronized (lock) {
            if (frames.size() < capacity) {
                Frame frame = new Frame(byteBuffer, bufferInfo, isVideo);
                frames.add(frame);
                ++updateIndex;

                // Once backSize frames came after the collision the snapshot is complete: the ring
                // goes on with the newest frontSize frames, and the muxer starts the writer.
                if (snapshotMode && frames.size() == capacity) {
                    snapshot.addAll(frames);
                    // E.g. 300 + 300: all 600 go to snapshot, the first 300 are removed and both
                    // indexes move back by 300, so updateIndex 599 becomes 299.
                    frames.subList(0, backSize).clear();
                    updateIndex -= backSize;
                    readIndex -= backSize;
                    setSnapshotMode(false);
                    recordable.setCollision();
                }

                QCarLog.d(QCarLog.LOG_MODULE_RECORDER, tag, " add codec source readInx = " + readIndex + " updateInx = "
                        + updateIndex + " time = " + frame.timestampUs + " isVideo = " + isVideo
                        + " flags = " + bufferInfo.flags);
            } else if (updateCarry > readCarry && updateIndex + 1 == readIndex) {
                // the writer has caught up with the reader: drop this frame
                ++dropped;
                // Outside collision mode a key frame overwrites the newest slot, updateIndex,
                // instead of being lost.
                if (!collisionMode && bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                    Frame frame = new Frame(byteBuffer, bufferInfo, isVideo);
                    frames.setElementAt(frame, updateIndex);
                    QCarLog.w(QCarLog.LOG_MODULE_RECORDER, tag, " replace the last frame with key frame");
                } else {
                    QCarLog.w(QCarLog.LOG_MODULE_RECORDER, tag, " ignore this frame, time = "
                            + bufferInfo.presentationTimeUs + ", isVideo = " + isVideo);
                }
            } else {
                ++updateIndex;

                // On wrap the lap count rises; if that puts the writer a lap ahead on the reader's
                // slot, the wrap is undone and the newest slot is overwritten. E.g. capacity 300,
                // updateIndex 299, reader at 0 on the same lap: 300 becomes 0 with carry 1, then
                // goes back to 299 with carry 0.
                if (updateIndex == capacity) {
                    updateIndex = 0;
                    ++updateCarry;
                    if (updateCarry > readCarry && updateIndex == readIndex) {
                        --updateCarry;
                        updateIndex = capacity - 1;
                    }
                }

                Frame frame = new Frame(byteBuffer, bufferInfo, isVideo);

                QCarLog.d(QCarLog.LOG_MODULE_RECORDER, tag, " add codec source readInx = " + readIndex + " updateInx = "
                        + updateIndex + " time = " + frame.timestampUs + " isVideo = " + isVideo
                        + " flags = " + bufferInfo.flags);

                frames.setElementAt(frame, updateIndex);
            }

            // Wakes a reader waiting in readFrame; readers also wake on their own after short
            // timed waits.
            lock.notify();
        }
    }

    public boolean isReady() {
        return frames.size() >= frontSize;
    }

    public Frame readFrame() {
        synchronized (lock) {
            // Equal lap counts are reset to 0 so they do not grow without bound.
            if (readCarry == updateCarry) {
                readCarry = 0;
                updateCarry = 0;
            }

            if (frames.size() < capacity) {
                // Waits in 5 ms steps until a frame newer than the read slot exists, so the newest
                // frame is read only after another one is stored.
                while (!stopped && ((readIndex >= updateIndex && readCarry == updateCarry) || readCarry > updateCarry)) {
                    try {
                        lock.wait(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!stopped) {
                    Frame frame = frames.elementAt(readIndex);
                    ++readIndex;

                    QCarLog.d(QCarLog.LOG_MODULE_RECORDER, tag, " readSource readInx = " + readIndex
                            + " isVideo = " + frame.isVideo);

                    return frame;
                } else {
                    // Once stopped, stored frames are discarded and null ends reading.
                    frames.clear();

                    return null;
                }
            } else {
                while (!stopped && ((readIndex >= updateIndex && readCarry == updateCarry) || readCarry > updateCarry)) {
                    try {
                        lock.wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                QCarLog.d(QCarLog.LOG_MODULE_RECORDER, tag, "readInx = " + readIndex + ", updateInx = "
                        + updateIndex + ", readCarryInx = " + readCarry + ", updateCarryInx = "
                        + updateCarry);

                if (!stopped) {
                    // The reader wraps to slot 0 only when it is about to read past the end,
                    // raising its lap count.
                    if (readIndex == capacity) {
                        readIndex = 0;
                        ++readCarry;
                    }

                    Frame frame = frames.elementAt(readIndex);
                    ++readIndex;
                    return frame;
                } else {
                    frames.clear();
                    return null;
                }
            }
        }
    }

    public class Frame {
        public byte[] data;
        public boolean isVideo;
        public int flags;
        public int offset;
        public int size;
        public long timestampUs;

        public Frame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
            // Copies the bytes into a fresh array at the same offset, so offset and size index
            // data directly; the get advances the source buffer's position by size.
            data = new byte[bufferInfo.offset + bufferInfo.size];
            byteBuffer.get(data, bufferInfo.offset, bufferInfo.size);

            offset = bufferInfo.offset;
            size = bufferInfo.size;
            timestampUs = bufferInfo.presentationTimeUs;
            flags = bufferInfo.flags;
            this.isVideo = isVideo;
        }
    }
}
