package app.audio3;

import java.io.File;

/**
 * Holds one window of a file: data is the bytes starting at startOffset in a file of totalLength
 * bytes.
 */
public class CacheEntry {

    public byte[] data;
    public long startOffset;
    public File file;
    public long totalLength;


    public byte[] getData() {
        return data;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getTotalLength() {
        return totalLength;
    }

    /**
     * True while bytes remain past the window's end; data must be set first.
     */
    public boolean isExtendable() {
        return startOffset + data.length < totalLength;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }
}
