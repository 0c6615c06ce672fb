package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

/**
 * The video bitrate enumeration.
 */
public enum VideoBitrate {
    /**
     * Default bitrate constant.
     */
    DEFAULT_BITRATE(4_000_000),

    /**
     * Specified bitrate, recommended for 720P at 24 fps.
     */
    BITRATE_9_5MBPS(9_500_000),

    /**
     * Specified bitrate, recommended for 720P at 30 fps.
     */
    BITRATE_12MBPS(12_000_000),

    /**
     * Specified bitrate, recommended for 720P at 60 fps and 1080P at 24 fps.
     */
    BITRATE_14MBPS(14_000_000),

    /**
     * Specified bitrate, recommended for 1080P at 30 fps.
     */
    BITRATE_17_5MBPS(17_500_000),

    /**
     * Specified bitrate, recommended for 1080P at 60 fps.
     */
    BITRATE_30MBPS(30_000_000),

    /**
     * Specified bitrate, recommended for 2160P at 24 fps.
     */
    BITRATE_56MBPS(56_000_000),

    /**
     * Specified bitrate, recommended for 2160P at 30 fps.
     */
    BITRATE_70MBPS(70_000_000),

    /**
     * Specified bitrate, recommended for 2160P at 60 fps.
     */
    BITRATE_120MBPS(120_000_000);

    /**
     * Held in bits per second as an int. The largest value, 120_000_000, stays well below
     * Integer.MAX_VALUE.
     */
    private final int mBitrate;

    VideoBitrate(int bitrateBps) {
        mBitrate = bitrateBps;
    }

    /**
     * Gets the recommendation bitrate by resolution and frame rate.
     *
     * @param resolution the video resolution
     * @param frameRate  the frame rate
     * @return the recommended bitrate for specified resolution and frame rate
     */
    public static VideoBitrate getRecommendedBitrate(VideoResolution resolution,
                                                     int frameRate) {
        // A null resolution makes this switch throw NullPointerException. Only 24, 30 and 60 fps
        // have a tuned value; any other rate falls back to DEFAULT_BITRATE, so 1080P at 25 fps
        // gets 4 Mbps instead of 17.5.
        switch (resolution) {
            case RES_1080P:
                switch (frameRate) {
                    case 24:
                        return BITRATE_14MBPS;
                    case 30:
                        return BITRATE_17_5MBPS;
                    case 60:
                        return BITRATE_30MBPS;
                    default:
                        return DEFAULT_BITRATE;
                }
            case RES_720P:
                switch (frameRate) {
                    case 24:
                        return BITRATE_9_5MBPS;
                    case 30:
                        return BITRATE_12MBPS;
                    case 60:
                        // The same constant as 1080P at 24 fps: both get 14 Mbps.
                        return BITRATE_14MBPS;
                    default:
                        return DEFAULT_BITRATE;
                }
            case RES_2160P:
                switch (frameRate) {
                    case 24:
                        return BITRATE_56MBPS;
                    case 30:
                        return BITRATE_70MBPS;
                    case 60:
                        return BITRATE_120MBPS;
                    default:
                        return DEFAULT_BITRATE;
                }
        }
        // Reached for any resolution without a case above. The statement is also needed because
        // this switch does not have to cover every constant.
        return DEFAULT_BITRATE;
    }

    /**
     * Gets the bitrate value.
     *
     * @return the bitrate in bps
     */
    public int getBitrate() {
        // In bits per second. For example, BITRATE_17_5MBPS returns 17_500_000.
        return mBitrate;
    }
}
