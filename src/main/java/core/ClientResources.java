package core;

import okhttp3.OkHttpClient;

/** What one action-log client has of its own: the HTTP client its uploads go through. */
public final class ClientResources {
    public final OkHttpClient http = new OkHttpClient();
}
