package loaderapi;

import java.net.URLEncoder;

/**
 * Where a resource's metadata list is: {baseUrl}/{domain}/{resourceName}.json, followed by
 * ?cacheKey={cacheKey} when a cache key is set, so that another key is another list (and another
 * entry of the HTTP cache).
 */
public class ResourceLocation {
    public final String baseUrl;
    public final String domain;
    public final String resourceName;
    public String cacheKey;

    public ResourceLocation(String baseUrl, String domain, String resourceName) {
        this.baseUrl = baseUrl;
        this.domain = domain;
        this.resourceName = resourceName;
    }

    public ResourceLocation(ResourceLocation other) {
        this(other.baseUrl, other.domain, other.resourceName);
        this.cacheKey = other.cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getListUrl() {
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        String url = base + "/" + domain + "/" + resourceName + ".json";
        return cacheKey == null ? url : url + "?cacheKey=" + URLEncoder.encode(cacheKey, Encoding.CHARSET);
    }
}
