package dataloader;

import common.GroupScoped;

import loaderapi.LoaderConfig;

import policy.CacheUpdateCheckPolicy;

/** Offers a simple API to set up a request. */
public interface RequestBuilder extends GroupScoped {

  /**
   * Sets the domain for the request.
   *
   * @param domain to determine from which loader to load the resource.
   * @return the builder instance to chain methods call.
   */
  RequestBuilder setDomain(String domain);

  /**
   * Sets the resource name for the request.
   *
   * @param resourceName the name of the resource to be downloaded.
   * @return the builder instance to chain methods call.
   */
  RequestBuilder setResourceName(String resourceName);

  /**
   * Sets the base URL of the request.
   *
   * @param baseUrl the resource base url without certificate.
   * @return the {@link RequestBuilder} instance to chain method calls.
   */
  RequestBuilder setBaseUrl(String baseUrl);

  /**
   * Sets the certificate URL.
   *
   * @param certificateUrl the certificate url.
   * @return the {@link RequestBuilder} instance to chain method calls.
   */
  RequestBuilder setCertificateUrl(String certificateUrl);

  /**
   * Sets the retry policy.
   *
   * @return the {@link RequestBuilder} instance to chain method calls.
   */
  RequestBuilder setRetryPolicy(CacheUpdateCheckPolicy retryPolicy);

  /**
   * Sets the maximum number of retries.
   *
   * @param maxRetries the maximum number of retries.
   * @return the {@link RequestBuilder} instance to chain method calls.
   */
  RequestBuilder setMaxRetries(int maxRetries);

  /**
   * Builds a request with the parameters currently set.
   *
   * @return the built request.
   */
  LoaderConfig build();
}
