/*
 * Holds a finished task's result as three fixed references and hands them back through the
 * LoadedResource getters. toString shows only the location's list URL, not the whole location.
 */
package impl;

import loaderapi.LoadedResource;
import loaderapi.ResourceLocation;

import org.json.JSONObject;

/** A finished task's resource: where its file is and the properties its metadata gave. */
public class DownloadedResource implements LoadedResource {
    public final ResourceLocation location;
    public final String filePath;
    public final JSONObject metadata;

    public DownloadedResource(ResourceLocation location, String filePath, JSONObject metadata) {
        this.location = location;
        this.filePath = filePath;
        this.metadata = metadata;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public JSONObject getMetadata() {
        // The same JSONObject is returned on every call, so a change made by one caller is seen by
        // later callers.
        return metadata;
    }

    @Override
    public String toString() {
        return "{listUrl=" + location.getListUrl() + ", filePath=" + filePath + ", metadata=" + metadata + "}";
    }
}
