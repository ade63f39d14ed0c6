package com.obvefen.net.http;

import java.net.HttpURLConnection;

/**
 * Stand-in for the rewards SDK's HTTP response: a body, read by each kind of response its own
 * way (a cached one from its snapshot, so it has no connection).
 */
public abstract class Response {

    protected final HttpURLConnection connection;

    protected Response(HttpURLConnection connection) {
        this.connection = connection;
    }

    public abstract String getBody();
}
