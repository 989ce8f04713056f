/*
 * Holds the storage settings in static fields shared by every caller, and answers what the
 * recorder asks of the card: where the root is, how much space it has and which recordings may be
 * deleted. Capacities come out in whole MB, so they compare directly with the MB thresholds.
 * Listing walks the folder tree, skips LockVideo folders and sorts what it finds by modification
 * time.
 */
package com.galrenex.qcarlib.utils;

import android.content.Context;
import android.os.StatFs;

import com.galrenex.qcarapi.util.QCarLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sdk.internal.media.storage.SpaceInfo;

/**
 * Static storage settings: the root every recording path starts from, the free-space threshold
 * below which the recorder index is cleaned up, and what the card holds. Capacities are in MB.
 */
public class StorageUtil {
    public static String TAG = "StorageUtil";
    /**
     * 1,048,576 bytes. Integer division truncates, so 1.9 MB free reads as 1.
     */
    public static final long MB = 1024L * 1024L;

    public static String rootStoragePath = null;
    /**
     * Clean-up starts below this much free space; 2 GB until set.
     */
    public static int capacityLeftInSdcard = 2 * 1024;
    /**
     * Clean-up goes on until this much more than the threshold is free.
     */
    public static int capacityRemoveLimit = 500;

    public static void setRootStoragePath(String path) {
        rootStoragePath = path;
    }

    /**
     * The root while its folder is there; null when the card is out or no root was set.
     */
    public static String getStoragePath(Context context, boolean removable) {
        // Neither context nor removable affects the answer. The root is checked again on every
        // call, so a card taken out later turns the result to null.
        if (rootStoragePath == null || !new File(rootStoragePath).isDirectory()) {
            QCarLog.w(QCarLog.LOG_MODULE_RECORDER, TAG, "storage root not present: " + rootStoragePath);
            return null;
        }
        return rootStoragePath;
    }

    public static void setCapacityLeftInSdcard(int capacity) {
        capacityLeftInSdcard = capacity;
    }

    public static int getCapacityLeftInSdcard() {
        return capacityLeftInSdcard;
    }

    public static int getCapacityRemoveLimit() {
        return capacityRemoveLimit;
    }

    /**
     * Free and total space of the file system that holds path. Like StatFs on a device, a path
     * that does not exist throws IllegalArgumentException.
     */
    public static SpaceInfo getDiskCapacity(String path) {
        if (!new File(path).exists()) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        StatFs statFs = new StatFs(path);
        return new SpaceInfo(statFs.getAvailableBytes() / MB, statFs.getTotalBytes() / MB);
    }

    /**
     * Drops the temp folder from a path: root/temp/x gives root/x. A path with none comes back
     * as it is.
     */
    public static String removeTempInPath(String path) {
        // lastIndexOf picks the innermost temp folder. For "/sd/temp/a.mp4" the index is 3, and
        // "/sd" joined with the part from 3 + 5 = 8 gives "/sd/a.mp4". A trailing "/temp" with no
        // slash after it is kept.
        int index = path.lastIndexOf("/temp/");
        if (index < 0) {
            return path;
        }
        return path.substring(0, index) + path.substring(index + "/temp".length());
    }

    /**
     * Adds the recordings under path to files, oldest first. Lock videos are left out, as they
     * are never cleaned up.
     */
    public static void getStorageFilesSort(String path, List<File> files) {
        List<File> found = new ArrayList<>();
        collectRecordings(new File(path), found);
        // Sorts oldest first by lastModified. The sort is stable, so files with equal times keep
        // their listing order.
        Collections.sort(found, Comparator.comparingLong(File::lastModified));
        // Results are appended, so whatever files already held stays in front.
        files.addAll(found);
    }

    public static void collectRecordings(File dir, List<File> found) {
        File[] children = dir.listFiles();
        // listFiles returns null for a path that is not a readable folder, which ends this branch
        // quietly.
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                if (!name.equals("LockVideo")) {
                    collectRecordings(child, found);
                }
            } else if (name.endsWith(".mp4") || name.endsWith(".ts") || name.endsWith(".h264") || name.endsWith(".h265")) {
                found.add(child);
            }
        }
    }
}
