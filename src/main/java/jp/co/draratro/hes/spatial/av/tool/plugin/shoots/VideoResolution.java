/*
 * Fixed set of video frame sizes, given as landscape width by height in pixels, with a reverse
 * lookup from dimensions.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

public enum VideoResolution {
    RES_720P(1280, 720),
    RES_1080P(1920, 1080),
    RES_2160P(3840, 2160),;

    VideoResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    private final int mWidth;
    private final int mHeight;

    /**
     * Needs an exact match in landscape order, so (720, 1280) finds nothing; any unmatched pair
     * returns null, which callers must handle.
     */
    public static VideoResolution fromWidthAndHeight(int width, int height) {
        for (VideoResolution resolution : VideoResolution.values()) {
            if (resolution.getWidth() == width && resolution.getHeight() == height) {
                return resolution;
            }
        }

        return null;
    }

    public int getHeight() {
        return mHeight;
    }
    
    public int getWidth() {
        return mWidth;
    }
}
