package loaderapi;

import org.json.JSONObject;

/** What a task produced: the file's path ("" when it fetched no file) and the metadata's properties. */
public interface LoadedResource {
    String getFilePath();

    JSONObject getMetadata();
}
