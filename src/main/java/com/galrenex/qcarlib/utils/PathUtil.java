/*
 * Carries a path and an error number together in public fields. The constructor stores both as
 * given, and the getters hand them back unchanged.
 */
package com.galrenex.qcarlib.utils;

/**
 * A path and the error number that came with it; path is null whenever errorNo is set.
 */
public class PathUtil {
    public String path;
    public int errorNo;

    public PathUtil(String path, int errorNo) {
        this.path = path;
        this.errorNo = errorNo;
    }

    public String getPath() {
        return path;
    }

    public int getErrorNo() {
        return errorNo;
    }
}
