package com.obvefen.net.http;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obvefen.core.Config;
import com.jakewharton.disklrucache.DiskLruCache;
import com.obvefen.io.StrictLineReader;
import com.obvefen.util.HashUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * API-independent wrapper for Android native HTTP response cache. Use statically to configure,
 * instantiate, and delete caches.
 */
public class Cache {

    public static final String TAG = "ObveFen.Cache";

    // Versioning for cache, when applicable. Will be used in custom cache.
    private static final int cacheVersion = 201105;

    // Indices for cache contents.
    private static final int ENTRY_METADATA = 0;
    private static final int ENTRY_BODY = 1;
    private static final int VALUE_COUNT = 2;

    /** HTTP request methods. */
    public static final String METHOD_GET = "GET";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";

    /**
     * Defines cache types.
     */
    public enum CacheType {
        ANDROID_CACHE, // android.net.http.HttpResponseCache
        CUSTOM_CACHE, // Custom disk-based LRU cache.
        NO_CACHE; // No cache set up.
    }

    /** Cache instance. */
    private DiskLruCache diskCache;

    /** Current cache type. */
    private CacheType cacheType = CacheType.NO_CACHE;

    /** Whether caching is enabled at all. */
    private boolean enabled = true;

    /** Sets up the cache (API independent). */
    void setupCache(Context context) {
        if (enabled) {
            try {
                // Load android.net.http.HttpResponseCache. Will throw exception if not available.
                Object responseCache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null);

                if (responseCache != null) {
                    cacheType = CacheType.ANDROID_CACHE;
                }
                // No response cache installed. Create custom cache.
                else {
                    setupCustomCache(context);
                }
            } catch (Exception e) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Error setting up/checking for existing cache.", e);
                }
                setupCustomCache(context);
            }
        }
    }

    /** Set up custom cache (when android.net.http.HttpResponseCache is not installed). */
    void setupCustomCache(Context context) {
        // Runs only once per open cache and needs a context for the cache path; otherwise the
        // current type is left unchanged.
        if (diskCache == null && context != null) {
            Config config = Config.getInstance();
            File directory = new File(config.getCachePath(context));
            try {
                // Opens the disk cache with two values per entry (metadata, body) and a limit of
                // 10485760 bytes, which is 10 MiB.
                diskCache = DiskLruCache.open(directory, cacheVersion, VALUE_COUNT,
                    10485760L);
                cacheType = CacheType.CUSTOM_CACHE;
            } catch (IOException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error setting up custom cache.", e);
                }
                cacheType = CacheType.NO_CACHE;
            }
        }
    }

    /**
     * @param uri
     *            URI to look for in cache.
     * @return cached representation of response, if matched by this URI. If no cache exists for the
     *         given URI, returns null.
     */
    public synchronized CachedResponse get(String uri) {
        return lookup(URI.create(uri), METHOD_GET, new HashMap<String, List<String>>());
    }

    /**
     * Fetch cached response (if available) with specific request method and header fields.
     */
    public synchronized CachedResponse lookup(URI uri, String requestMethod,
        Map<String, List<String>> headers) {
        CachedResponse cachedResponse = null;

        // Only the custom disk cache answers lookups; with ANDROID_CACHE or NO_CACHE this always
        // returns null, and diskCache is non-null whenever the type is CUSTOM_CACHE.
        if (uri != null && cacheType.equals(CacheType.CUSTOM_CACHE)) {
            ResponseHeaders responseHeaders = ResponseHeaders.fromMultimap(headers);
            RequestHeaders requestHeaders = new RequestHeaders(responseHeaders);
            if (!requestHeaders.isNoCache()) {
                // The key is the MD5 hash of the ASCII form of the URI, so put() must hash the
                // same string for an entry to be found again.
                String key = HashUtil.hash(uri.toASCIIString(), "MD5");
                DiskLruCache.Snapshot snapshot = null;
                try {
                    snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Uri not found in cache: " + uri.toASCIIString());
                        }
                        return cachedResponse;
                    }
                    Entry entry = new Entry(new BufferedInputStream(snapshot.getInputStream(ENTRY_METADATA)));
                    CacheStrategy cacheStrategy = new CacheStrategy(uri, entry.responseHeaders);
                    ResponseSource cacheResponseSource = cacheStrategy.chooseResponseSource(
                        System.currentTimeMillis(), requestHeaders);

                    // A hit needs the stored URL and method to match and the strategy to allow
                    // serving straight from cache; a conditional or network source is treated as a
                    // miss.
                    if (!entry.matches(uri, requestMethod)
                        || cacheResponseSource.equals(ResponseSource.NETWORK)
                        || cacheResponseSource.equals(ResponseSource.CONDITIONAL_CACHE)) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Uri does match cache or is expired: " + uri.toASCIIString());
                        }
                        // The snapshot is closed only on a miss; on a hit it is owned by the
                        // returned CachedResponse, and the caller must call close() on it.
                        snapshot.close();
                    } else {
                        cachedResponse = new CachedResponse(snapshot);
                    }

                } catch (IOException e) {
                    // Read failures, including corrupt metadata, are reported as a miss rather
                    // than thrown, and the snapshot is closed.
                    if (snapshot != null) {
                        snapshot.close();
                    }
                    return cachedResponse;
                }
            }
        }

        return cachedResponse;
    }

    /**
     * Store response headers and body in cache.
     *
     * @param uri
     *            Request URI.
     * @param conn
     *            Connection.
     * @param body
     *            Response body as String. Cannot read from conn more than once, so this parameter is
     *            necessary.
     * @param headers
     *            Request Headers, used for determining cache strategy.
     * @throws IOException
     */
    public synchronized void put(URI uri, URLConnection conn, String body,
        Map<String, List<String>> headers) throws IOException {
        if (cacheType == CacheType.CUSTOM_CACHE) {
            // Assumes an HTTP connection; any other URLConnection throws ClassCastException here.
            HttpURLConnection urlConnection = (HttpURLConnection) conn;
            String requestMethod = urlConnection.getRequestMethod();
            String key = HashUtil.hash(uri.toASCIIString(), "MD5");

            /* Invalidate uri on POST, PUT, or DELETE. */
            if (requestMethod.equals(METHOD_POST) || requestMethod.equals(METHOD_PUT)
                || requestMethod.equals(METHOD_DELETE)) {

                // Any write method drops the stored entry for that URI so stale content is not
                // served; a failed removal is ignored.
                try {
                    diskCache.remove(key);
                } catch (IOException e) {
                }
            }
            /* Put/replace in cache if GET. */
            else if (requestMethod.equals(METHOD_GET)) {

                Entry entry = new Entry(uri, urlConnection, body);
                CacheStrategy cacheStrategy = new CacheStrategy(uri, entry.responseHeaders);
                if (!cacheStrategy.isCacheable(new RequestHeaders(ResponseHeaders.fromMultimap(headers)))) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Response is not cacheable for uri: " + uri.toASCIIString());
                    }
                } else {
                    DiskLruCache.Editor editor = null;
                    try {
                        editor = diskCache.edit(key);
                        // A null editor means another edit of this key is in progress, and the
                        // response is simply not stored.
                        if (editor == null) {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Editor unavailable for cache");
                            }
                        } else {
                            // Metadata and body are written together and committed before flushing
                            // the journal; on any IOException the edit is aborted so no
                            // half-written entry remains.
                            entry.writeTo(editor);
                            editor.commit();
                            diskCache.flush();

                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Response is not cacheable for uri:" + uri.toASCIIString());
                            }
                        }
                    } catch (IOException e) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Error reading/closing inputstream for cached content." + e);
                        }
                        if (editor != null) {
                            try {
                                editor.abort();
                            } catch (IOException e2) {
                            }
                        }
                    }
                }
            }
        }
    }

    /** @return cache type. */
    public CacheType getCacheType() {
        return cacheType;
    }

    /** Closes the custom cache. */
    public void close() throws IOException {
        if (diskCache != null) {
            diskCache.close();
            diskCache = null;
            cacheType = CacheType.NO_CACHE;
        }
    }

    /** Deletes cache entries. */
    private void delete() {

        try {
            CacheType cacheType = getCacheType();
            // Get 'android.net.http.HttpResponseCache.getInstalled().delete()'
            if (cacheType.equals(CacheType.ANDROID_CACHE)) {
                Object responseCache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled")
                    .invoke(null);
                if (responseCache != null) {
                    responseCache.getClass().getMethod("delete").invoke(responseCache);
                    responseCache.getClass().getMethod("close").invoke(responseCache);
                }
            } else if (cacheType.equals(CacheType.CUSTOM_CACHE)) {
                // Deleting the custom cache also closes it; the type is reset to NO_CACHE
                // afterwards even if deletion threw.
                diskCache.delete();
                close();
                diskCache = null;
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "android.net.http.HttpResponseCache not available", e);
            }
        }

        cacheType = CacheType.NO_CACHE;
    }

    /** @return whether caching is enabled (true by default). */
    public boolean isEnabled() {
        return enabled;
    }

    /** @param newEnabledState
     *             whether caching should be enabled. Setting false deletes existing cache contents.
     */
    public void setEnabled(boolean newEnabledState) {
        // Disabling stops future setupCache() calls and removes current contents; re-enabling does
        // not set the cache up again until initialize() runs.
        enabled = newEnabledState;
        // Cache is disabled.
        if (!newEnabledState) {
            delete();
        }
    }

    /** Sets up cache. */
    public static void initialize(Context context) {
        Cache cache = com.obvefen.core.Core.getInstance().getCache();
        if (cache != null) {
            cache.setupCache(context);
        }
    }

    /** Clear and set up under current configuration. */
    public static void reset(Context context) {
        // Deletes first so the new setup starts from an empty cache.
        clearCache(context);
        initialize(context);
    }

    /** Delete cached entries. */
    public static void clearCache(Context context) {
        Cache cache = com.obvefen.core.Core.getInstance().getCache();
        if (cache != null) {
            cache.delete();
        }
    }

    /**
     * Representation of cached response.
     */
    public class CachedResponse extends Response {

        private DiskLruCache.Snapshot snapshot;

        public CachedResponse(DiskLruCache.Snapshot snapshot) {
            // The response is served from the snapshot, so no connection is passed to the base
            // class.
            super(null);
            this.snapshot = snapshot;
        }

        @Override
        public String getBody() {
            String cachedBody = null;
            try {
                // The body is read from the snapshot on each call; returns null if reading fails.
                cachedBody = snapshot.getString(ENTRY_BODY);
            } catch (IOException e) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Error retreiving cached content." + e);
                }
            }
            return cachedBody;
        }

        public void close() {
            snapshot.close();
        }
    }

    /**
     * Entry representing a cached connection.
     */
    private static final class Entry {

        private final String url;

        private final String requestMethod;

        private String response;

        private final ResponseHeaders responseHeaders;

        /**
         * Reads an entry from an input stream. The stream is newline separated: the URL, the request
         * method, the response status line, the number of response headers, and then one
         * "name: value" line per header.
         */
        public Entry(InputStream in) throws IOException {
            // The format is one value per line, so a header line holding a newline would corrupt
            // the count-based parsing.
            StrictLineReader reader = new StrictLineReader(in, Charset.forName("US-ASCII"));
            try {
                url = reader.readLine();
                requestMethod = reader.readLine();
                responseHeaders = new ResponseHeaders();
                responseHeaders.setStatusLine(reader.readLine());

                // The header count tells how many following lines are headers; a non-numeric count
                // becomes an IOException.
                int responseHeaderLength = readInt(reader);
                for (int i = 0; i < responseHeaderLength; i++) {
                    responseHeaders.addLine(reader.readLine());
                }

            } finally {
                reader.close();
            }
        }

        public Entry(URI uri, HttpURLConnection conn, String response) throws IOException {

            url = uri.toString();
            requestMethod = conn.getRequestMethod();
            responseHeaders = ResponseHeaders.fromMultimap(conn.getHeaderFields());

            // Below API 15 the status line and the sent/received millis headers are added here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                responseHeaders.add("X-Android-Sent-Millis",
                    conn.getRequestProperty("X-Android-Sent-Millis"));
                responseHeaders.setStatusLine(conn.getHeaderField(0));
                responseHeaders.add("X-Android-Received-Millis", "" + System.currentTimeMillis());
            }

            this.response = response;
        }

        /**
         * Writes an entry to an editor.
         */
        public void writeTo(DiskLruCache.Editor editor) throws IOException {
            StringBuilder sb = new StringBuilder();
            sb.append(url + "\n");
            sb.append(requestMethod + "\n");
            sb.append(responseHeaders.getStatusLine() + "\n");
            // Written as a count line followed by that many "name: value" lines, the same order
            // Entry(InputStream) reads back.
            sb.append(Integer.toString(responseHeaders.length()) + "\n");
            for (int i = 0; i < responseHeaders.length(); i++) {
                sb.append(responseHeaders.getFieldName(i) + ": " + responseHeaders.getValue(i) + "\n");
            }

            editor.set(ENTRY_METADATA, sb.toString());
            editor.set(ENTRY_BODY, response);
        }

        private int readInt(StrictLineReader reader) throws IOException {
            String intString = reader.readLine();
            try {
                return Integer.parseInt(intString);
            } catch (NumberFormatException e) {
                throw new IOException("expected an int but was \"" + intString + "\"");
            }
        }

        /** @return true if this cache was created for the given URI. */
        public boolean matches(URI uri, String requestMethod) {
            // Compares against toString(), the same form stored when the entry was written.
            return url.equals(uri.toString()) && this.requestMethod.equals(requestMethod);
        }
    }
}
