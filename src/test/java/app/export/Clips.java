package app.export;

import java.io.File;
import java.io.IOException;

/** Small H.264 MP4 clips made with ffmpeg for the video tests. */
public final class Clips {
    private Clips() {
    }

    /** A test pattern of the given seconds, size and rate, a key frame each second; rotate is the tag ffmpeg writes. */
    public static File make(File file, int seconds, int width, int height, int rate, int rotate) throws IOException, InterruptedException {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=" + rate,
                "-c:v", "libx264", "-g", String.valueOf(rate), "-pix_fmt", "yuv420p",
                "-metadata:s:v", "rotate=" + rotate, file.getPath()).inheritIO().start();
        if (ffmpeg.waitFor() != 0) {
            throw new IOException("ffmpeg failed for " + file);
        }
        return file;
    }
}
