package com.obvefen.net.http;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the rewards SDK's cache strategy: the HTTP/1.1 rules (RFC 7234) that say whether a
 * response may be stored and whether a stored one is still fresh. Freshness comes from max-age,
 * else Expires, else a tenth of the time since Last-Modified (only for URIs without a query);
 * no-cache and no-store on either side are honoured.
 */
public class CacheStrategy {

    /** RFC 1123, the obsolete RFC 850 and asctime forms of an HTTP date. */
    private static final String[] DATE_FORMATS = { "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };

    private final URI uri;
    private final ResponseHeaders response;

    public CacheStrategy(URI uri, ResponseHeaders response) {
        this.uri = uri;
        this.response = response;
    }

    /** Only status codes cacheable by default, and nothing either side marked no-store. */
    public boolean isCacheable(RequestHeaders request) {
        int code = statusCode();
        if (code != 200 && code != 203 && code != 300 && code != 301 && code != 410) {
            return false;
        }
        return response.directive("no-store") < 0 && !request.isNoStore();
    }

    public ResponseSource chooseResponseSource(long nowMillis, RequestHeaders request) {
        if (!isCacheable(request) || request.isNoCache()) {
            return ResponseSource.NETWORK;
        }
        long served = servedMillis(nowMillis);
        if (response.directive("no-cache") < 0 && ageMillis(nowMillis, served) < freshnessMillis(served)) {
            return ResponseSource.CACHE;
        }
        if (response.get("ETag") != null || response.get("Last-Modified") != null) {
            return ResponseSource.CONDITIONAL_CACHE;
        }
        return ResponseSource.NETWORK;
    }

    /** When the response left the server: its Date, else when it was received, else now. */
    private long servedMillis(long nowMillis) {
        long date = parseDate(response.get("Date"));
        if (date != -1) {
            return date;
        }
        String received = response.get("X-Android-Received-Millis");
        try {
            return received != null ? Long.parseLong(received) : nowMillis;
        } catch (NumberFormatException e) {
            return nowMillis;
        }
    }

    /** The larger of the time since it was served and the Age a proxy reported. */
    private long ageMillis(long nowMillis, long servedMillis) {
        long age = Math.max(0, nowMillis - servedMillis);
        String ageHeader = response.get("Age");
        if (ageHeader != null) {
            try {
                age = Math.max(age, Long.parseLong(ageHeader.trim()) * 1000);
            } catch (NumberFormatException e) {
                // An unreadable Age adds nothing.
            }
        }
        return age;
    }

    private long freshnessMillis(long servedMillis) {
        long maxAge = response.directive("max-age");
        if (maxAge >= 0) {
            return maxAge * 1000;
        }
        String expires = response.get("Expires");
        if (expires != null) {
            // An unreadable date, such as "0", means already expired.
            long expiresMillis = parseDate(expires);
            return expiresMillis == -1 ? 0 : Math.max(0, expiresMillis - servedMillis);
        }
        long lastModified = parseDate(response.get("Last-Modified"));
        if (lastModified != -1 && uri.getRawQuery() == null) {
            return Math.max(0, (servedMillis - lastModified) / 10);
        }
        return 0;
    }

    private int statusCode() {
        String statusLine = response.getStatusLine();
        if (statusLine == null) {
            return -1;
        }
        String[] parts = statusLine.split(" ");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** @return the date in milliseconds, or -1 when it is absent or unreadable */
    private static long parseDate(String value) {
        if (value == null) {
            return -1;
        }
        for (String format : DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return parser.parse(value.trim()).getTime();
            } catch (ParseException e) {
                // Try the next form.
            }
        }
        return -1;
    }
}
