package com.cydevia.core.util.net;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UrlParser is a simple (and not quite complete) URL parser. It parses an URL string into base name (everything up to the first question
 * mark '?') and parameters (list of key-value pairs up to the end of the string).<br>
 */
public class UrlParser {

    /** Base part of URL string. */
    protected String basePath;

    /** Sub path appended to the base part. */
    protected String subPath;

    /** Key-Value pairs of query data. */
    public Map<String, String> queryData = new LinkedHashMap<String, String>();

    /** Constructor */
    public UrlParser(String basePath) {
        // basePath must not be null once a non-empty sub path is set, since getCompletePath calls
        // string methods on it.
        this.basePath = basePath;
    }

    /** Add or replace a query parameter. */
    public void addQueryData(String key, String value) {
        queryData.put(key, value);
    }

    /** Add or replace all query parameters from given map. */
    public void addQueryData(Map<String, String> data) {
        if (data != null) {
            queryData.putAll(data);
        }
    }

    /** Remove the query parameter with given key, if it exists. */
    public void removeQueryData(String key) {
        queryData.remove(key);
    }

    /** Remove all query parameters and set all specified parameters. */
    public void setQueryData(Map<String, String> data) {
        queryData.clear();
        queryData.putAll(data);
    }

    /** Set a sub-path (relative URL for which basePath is the server/web-applicaton root URL). */
    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    /** Generates a complete path including basePath and subPath. */
    public String getCompletePath() {
        String result = basePath;
        String s = subPath;
        // The leading "/" of the sub path is dropped and one "/" joins the parts. Base "/app/" or
        // "/app" with sub "/x" both give "/app/x". A sub path of just "/" adds nothing.
        if (s != null && s.length() > 0) {
            if (s.startsWith("/")) {
                s = s.substring(1);
            }

            if (s.length() > 0) {
                // A fragment sub path such as "#top" stays "#top" on an empty base. On base "/app"
                // it becomes "/app/#top".
                if (!s.startsWith("#") || !result.isEmpty()) {
                    if (!result.endsWith("/")) {
                        result += "/";
                    }
                }

                result += s;
            }
        }
        return result;
    }

    /** Returns the value of a query parameter with given key, null if there is no such parameter. */
    @Nullable
    public String getQueryParam(String id) {
        return queryData.get(id);
    }

    /** Get back a full parsed URL String */
    @Override
    public String toString() {
        String result = getCompletePath();

        String key;
        String value;
        boolean first = true;
        first = true;
        // Parameters come out in insertion order. Only '%' and '&' are escaped, so '=' and spaces
        // are written as they are.
        for (String name : queryData.keySet()) {
            key = encodeQueryValue(name);
            value = encodeQueryValue(queryData.get(name));

            if (first) {
                first = false;
                result += "?";
            } else {
                result += "&";
            }
            result += key + "=" + value;
        }
        return result;
    }

    //--------------------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------------------

    /** Encodes a query value. So things like '&' can occur in query values. */
    @NotNull
    public static String encodeQueryValue(@Nullable String value) {
        // A null value is written as the text "null", which parses back as a string, not null.
        if (value == null) {
            return "null";
        }

        // '%' is escaped first, or the "%26" produced for '&' would turn into "%2526".
        return value.replaceAll("%", "%25").replaceAll("&", "%26");
    }

    /** Decodes a query value. */
    @Nullable
    public static String decodeQueryValue(@Nullable String value) {
        if (value == null) {
            return null;
        }

        // "%25" is decoded last, so "%2526" comes back as "%26" and "%2520" as "%20", matching
        // encodeQueryValue. The other escapes are decoded too, although encodeQueryValue never
        // produces them.
        return value
                .replaceAll("%26", "&")
                .replaceAll("%3A", ":")
                .replaceAll("%2F", "/")
                .replace("%20", " ") // replace the encoded space character
                .replace("%24", "$")
                .replaceAll("%25", "%");
    }

    /** Parses the query part of an URL. */
    @NotNull
    public static Map<String, String> parseQueryPart(@Nullable String queryPart) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (queryPart == null || queryPart.length() <= 0) {
            return result;
        } else {
            String[] strings;
            // Later duplicate keys replace earlier ones. "a" and "a=" both map a to "", "=b" maps
            // "" to "b", and "a=b=c" keeps "b=c" as the value, as "a=b==" keeps "b==".
            String[] strParameters = queryPart.split("&");
            for (String strParam : strParameters) {
                strings = strParam.split("=", -1);
                if (strings.length == 1) {
                    result.put(decodeQueryValue(strings[0]), "");
                } else if (strings.length == 2) {
                    result.put(decodeQueryValue(strings[0]), decodeQueryValue(strings[1]));
                } else if (strings.length > 2) {
                    // value itself contains '=', join the remaining parts back
                    String value = strings[1];
                    for (int j = 2; j < strings.length; j++) {
                        value += '=' + strings[j];
                    }
                    result.put(decodeQueryValue(strings[0]), decodeQueryValue(value));
                }
            }
            return result;
        }
    }

    /** Returns the part of the URL before the first '?'. */
    @NotNull
    public static String getPathPart(@NotNull String url) {
        // Only the first '?' splits, and later ones stay in the query part.
        int i = url.indexOf("?");
        if (i < 0) {
            return url;
        }
        return url.substring(0, i);
    }

    /** Returns the part of the URL after the first '?', null if there is none. */
    @Nullable
    public static String getQueryPart(@NotNull String url) {
        int i = url.indexOf("?");
        if (i < 0) {
            return null;
        }
        return url.substring(i + 1, url.length());
    }

    /** Parses a URL string and returns a parsed URL object. */
    @Nullable
    public static UrlParser parse(@Nullable String url) {
        // Null or empty input gives null rather than an empty parser.
        if (url == null || url.length() == 0) {
            return null;
        }
        UrlParser result = new UrlParser(getPathPart(url));
        // The parsed map replaces the one created with the parser.
        result.queryData = parseQueryPart(getQueryPart(url));
        return result;
    }
}
