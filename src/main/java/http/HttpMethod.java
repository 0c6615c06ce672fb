/*
 * Request kinds that HttpRequestTask switches on; PATCH takes its default branch.
 */
package http;

public enum HttpMethod {
    POST,
    GET,
    PATCH
}
