/*
 * Reads an HTTP reply for ApiClient.sendRequest. An error status becomes a thrown JSON message.
 * For other replies, it checks the sign header and then decrypts the body into the caller's
 * StringBuilder, using the AES key of the request that created this handler. It shares that key
 * and the output buffer with the request, and reads the secret from ApiClient.
 */
package com.mob.analysdk.network;

import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

class ResponseHandler implements HttpResponseCallback {
    final ApiClient client;
    final byte[] aesKey;
    final StringBuilder result;

    ResponseHandler(ApiClient client, byte[] aesKey, StringBuilder result) {
        this.client = client;
        this.aesKey = aesKey;
        this.result = result;
    }

    @Override
    public void onResponse(HttpConnection connection) {
        try{
            int status = connection.getResponseCode();
            // A status of 300 or more fails. The error body lines are joined with newlines and
            // thrown as JSON with keys error and status, which ApiClient.requestConfig parses back
            // into a map.
            if (status >= 300) {
                StringBuilder error = new StringBuilder();
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    InputStreamReader isr = new InputStreamReader(errorStream, Charset.forName("utf-8"));
                    BufferedReader br = new BufferedReader(isr);
                    try {
                        String line = br.readLine();
                        while (line != null) {
                            if (error.length() > 0) {
                                error.append('\n');
                            }
                            error.append(line);
                            line = br.readLine();
                        }
                    } finally {
                        br.close();
                    }
                }

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("error", error.toString());
                map.put("status", status);
                throw new Throwable(new Hashon().fromHashMap(map));
            }

            // Only the first sign value is compared. A missing header leaves signReceived null,
            // and null never equals the computed hex.
            List<String> ls = connection.getHeaderFields().get("sign");
            String signReceived = null;
            if (ls != null && ls.size() > 0) {
                signReceived = ls.get(0);
            }
            // copy all response content
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            for (;;) {
                int n = connection.getInputStream().read(tmp);
                if (-1 == n) {
                    break;
                }
                baos.write(tmp, 0, n);
            }
            byte[] raw = baos.toByteArray();

            // verify sign
            String signCalculated = Data.byteToHex(ApiClient.hmacMd5(raw, client.secretKey))
                    .toUpperCase();
            // The signature covers the still-encrypted bytes. On a mismatch nothing is appended,
            // so the caller parses an empty string rather than seeing an error.
            if (signCalculated.equals(signReceived)) {
                // decrypt response body
                byte[] secretContent = Data.AES128Decode(aesKey, raw);
                result.append(new String(secretContent, "utf-8"));
                LogHolder.getLogger().d("response == " + result.toString());
            }

        }catch(Throwable t) {
            // Rethrown unchecked so an error status leaves through httpPost and sendRequest to the
            // task or to requestConfig.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
