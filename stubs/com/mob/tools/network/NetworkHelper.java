// Stand-in for the outside library's com.mob.tools.network.NetworkHelper: a POST through
// HttpURLConnection.
package com.mob.tools.network;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class NetworkHelper {

    public static class NetworkTimeOut {
        public int readTimout;
        public int connectionTimeout;
    }

    /** Posts the body with the headers and timeouts, and hands the answer to the callback. */
    public void httpPost(String url, ArrayList<KVPair<String>> values, byte[] body,
            ArrayList<KVPair<String>> headers, int chunkLength, HttpResponseCallback callback,
            NetworkTimeOut timeouts) throws Throwable {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        if (timeouts != null) {
            conn.setReadTimeout(timeouts.readTimout);
            conn.setConnectTimeout(timeouts.connectionTimeout);
        }
        if (headers != null) {
            for (KVPair<String> header : headers) {
                conn.setRequestProperty(header.name, header.value);
            }
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        try {
            callback.onResponse(new HttpConnection(conn));
        } finally {
            conn.disconnect();
        }
    }
}
