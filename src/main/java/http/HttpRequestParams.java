/*
 * Bundles what HttpRequestTask needs for one request: the method, the URL, body, path and
 * ApiHeader used to build the URL path, the content type, extra headers, and the callback that
 * receives the result. The constructor stores each value as given, with no checks, and getters
 * read them back; the fields are public and mutable.
 */
package http;

import auth.ApiHeader;

import java.util.Map;

public class HttpRequestParams {
    public OptingCallback callback;
    public String url;
    public String body;
    public String path;
    public ApiHeader context;
    public String contentType;
    public Map<String, String> headers;
    public HttpMethod method;

    public HttpRequestParams(HttpMethod method, String url, String body, String path, ApiHeader context, String contentType, Map<String, String> headers, OptingCallback callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.path = path;
        this.context = context;
        this.contentType = contentType;
        this.headers = headers;
        this.callback = callback;
    }

    public String getBody() {
        return body;
    }

    public ApiHeader getContext() {
        return context;
    }

    public String getContentType() {
        return contentType;
    }

    public OptingCallback getCallback() {
        return callback;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }
}
