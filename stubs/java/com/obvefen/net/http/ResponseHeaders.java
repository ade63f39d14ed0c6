package com.obvefen.net.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the rewards SDK's raw HTTP headers: a status line and "name: value" pairs in
 * order, read by index or by name (names are case-insensitive). Request headers use the same
 * list (see RequestHeaders).
 */
public class ResponseHeaders {

    private final List<String> names = new ArrayList<String>();
    private final List<String> values = new ArrayList<String>();
    private String statusLine;

    public ResponseHeaders() {
    }

    /**
     * @param map as HttpURLConnection.getHeaderFields() gives it: the null key holds the status
     *            line
     */
    public static ResponseHeaders fromMultimap(Map<String, List<String>> map) {
        ResponseHeaders headers = new ResponseHeaders();
        for (Map.Entry<String, List<String>> field : map.entrySet()) {
            for (String value : field.getValue()) {
                if (field.getKey() == null) {
                    headers.setStatusLine(value);
                } else {
                    headers.add(field.getKey(), value);
                }
            }
        }
        return headers;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public String getStatusLine() {
        return statusLine;
    }

    /** Adds a "name: value" line; a line without a colon is a value with an empty name. */
    public void addLine(String line) {
        int colon = line.indexOf(':');
        if (colon == -1) {
            add("", line);
        } else {
            add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    public void add(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public int length() {
        return names.size();
    }

    public String getFieldName(int index) {
        return names.get(index);
    }

    public String getValue(int index) {
        return values.get(index);
    }

    /** @return the last value of the named header, or null */
    String get(String name) {
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return values.get(i);
            }
        }
        return null;
    }

    /**
     * Looks a directive up in every Cache-Control and Pragma header (Pragma: no-cache is the
     * HTTP/1.0 form of Cache-Control: no-cache).
     *
     * @return the directive's seconds ("max-age=60" gives 60), 0 for a directive without seconds
     *         or with unreadable ones, -1 when it is absent
     */
    long directive(String directive) {
        for (int i = 0; i < names.size(); i++) {
            if (!names.get(i).equalsIgnoreCase("Cache-Control") && !names.get(i).equalsIgnoreCase("Pragma")) {
                continue;
            }
            for (String part : values.get(i).split(",")) {
                String[] nameAndValue = part.split("=", 2);
                if (nameAndValue[0].trim().toLowerCase(Locale.US).equals(directive)) {
                    return nameAndValue.length == 1 ? 0 : seconds(nameAndValue[1]);
                }
            }
        }
        return -1;
    }

    private static long seconds(String value) {
        try {
            return Math.max(0, Long.parseLong(value.trim().replace("\"", "")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
