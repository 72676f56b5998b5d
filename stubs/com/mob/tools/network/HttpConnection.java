// Stand-in for the outside library's com.mob.tools.network.HttpConnection: an answered HTTP
// request.
package com.mob.tools.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpConnection {
    private final HttpURLConnection connection;
    private InputStream input;

    HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    /** The same stream on each call. */
    public InputStream getInputStream() throws IOException {
        if (input == null) {
            input = connection.getInputStream();
        }
        return input;
    }

    /** The response headers, whose names are looked up case-insensitively as HTTP's are. */
    public Map<String, List<String>> getHeaderFields() {
        TreeMap<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        return headers;
    }
}
