package impl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import errors.DownloadException;

/** The temporary file a file url is downloaded to: the url's file name in the given folder. */
public class DownloadItem {
    public final File file;
    public final String fileUrl;

    public DownloadItem(String directory, String fileUrl) {
        this.fileUrl = fileUrl;
        try {
            String path = new URL(fileUrl).getPath();
            this.file = new File(directory, path.substring(path.lastIndexOf('/') + 1));
        } catch (MalformedURLException e) {
            throw new DownloadException("Invalid file url: " + fileUrl, e);
        }
    }

    public File getFile() {
        return file;
    }
}
