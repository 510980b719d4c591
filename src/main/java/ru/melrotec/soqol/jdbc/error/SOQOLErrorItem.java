/*
 * One native error entry: the code and message are fixed at creation, while the tag can be changed
 * later so the holder can set it on the latest error.
 */
package ru.melrotec.soqol.jdbc.error;

public class SOQOLErrorItem {
    private final String message;
    private final int nativeCode;
    private long nativeTag;

    public SOQOLErrorItem(final int nativeCode, final long nativeTag, final String message) {
        this.nativeCode = nativeCode;
        this.nativeTag = nativeTag;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getNativeCode() {
        return nativeCode;
    }

    public long getNativeTag() {
        return nativeTag;
    }

    public void setNativeTag(final long tag) {
        nativeTag = tag;
    }
}
