package com.obvefen.net.http;

/**
 * Stand-in for the rewards SDK's answer to where a response should come from.
 */
public enum ResponseSource {
    /** The cached response is fresh: serve it. */
    CACHE,
    /** The cached response is stale but can be validated (it has an ETag or Last-Modified). */
    CONDITIONAL_CACHE,
    /** The cached response cannot be used. */
    NETWORK
}
