/*
 * Holds the validated inputs of one download request. The constructor checks baseUrl, domain,
 * resourceName and certificateUrl in that order. At the first bad value it logs through the shared
 * Logger and throws NotFoundException, so only one problem is reported per attempt.
 */
package dataloader;

import android.os.Handler;
import android.text.TextUtils;

import app.errors.NotFoundException;

import java.net.URL;


/**
 * A {@link DataLoaderRequest} represents a request that a {@link DataLoader} will process. It keeps
 * the resource base URL plus the certificate URL.
 */
public class DataLoaderRequest {

  public static final String TAG = "DataLoaderRequest";
  public final URL baseUrl;
  public final URL certificateUrl;
  public final String domain;
  public final String resourceName;
  /**
   * cacheKey and responseHandler are not set by the constructor; their getters return null until
   * these public fields are assigned from outside.
   */
  public String cacheKey;
  public Handler responseHandler;

  public DataLoaderRequest(
      URL baseUrl,
      String domain,
      String resourceName,
      URL certificateUrl) {
    super();
    if (baseUrl == null) {
      Logger.getInstance().logMessage(TAG, "baseUrl is null.");
      throw new NotFoundException("baseUrl cannot be null.");
    }
    // TextUtils.isEmpty rejects both null and the empty string, but a string of spaces passes.
    if (TextUtils.isEmpty(domain)) {
      Logger.getInstance().logMessage(TAG, "domain is null or empty.");
      throw new NotFoundException("domain cannot be null or empty.");
    }
    if (TextUtils.isEmpty(resourceName)) {
      Logger.getInstance().logMessage(TAG, "resourceName is null or empty.");
      throw new NotFoundException("resourceName cannot be null or empty.");
    }
    if (certificateUrl == null) {
      Logger.getInstance().logMessage(TAG, "certificateUrl is null.");
      throw new NotFoundException("certificateUrl cannot be null.");
    }
    // Fields are assigned only after all four checks pass, so a constructor that throws leaves no
    // partly built request.
    this.baseUrl = baseUrl;
    this.domain = domain;
    this.resourceName = resourceName;
    this.certificateUrl = certificateUrl;
  }

  public URL getBaseUrl() {
    return baseUrl;
  }

  public URL getCertificateUrl() {
    return certificateUrl;
  }

  public Handler getResponseHandler() {
    return responseHandler;
  }

  public String getDomain() {
    return domain;
  }

  public String getCacheKey() {
    return cacheKey;
  }

  public String getResourceName() {
    return resourceName;
  }

}
