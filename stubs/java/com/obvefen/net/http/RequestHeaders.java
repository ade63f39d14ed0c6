package com.obvefen.net.http;

/**
 * Stand-in for the rewards SDK's request headers: what a request's Cache-Control (or Pragma)
 * asks of the cache.
 */
public class RequestHeaders {

    private final ResponseHeaders headers;

    public RequestHeaders(ResponseHeaders headers) {
        this.headers = headers;
    }

    /** The request wants a fresh answer from the server, not a cached one. */
    public boolean isNoCache() {
        return headers.directive("no-cache") >= 0;
    }

    /** The request's answer must not be stored. */
    boolean isNoStore() {
        return headers.directive("no-store") >= 0;
    }
}
