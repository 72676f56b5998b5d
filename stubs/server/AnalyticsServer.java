// Stand-in for the analytics server that ApiClient talks to (/sdk/config, /sdk/event/track,
// /sdk/user/registry), which can't be had here. JDK only. Run it as
//   java stubs/server/AnalyticsServer.java PORT APPKEY APPSECRET
// and point the client's JVM at it with http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AnalyticsServer {
    /** The numbers that ApiClient hands MobRSA: the one it calls the modulus is prime. */
    private static final BigInteger MODULUS = new BigInteger(
            "fb780ebd30d29ee01e078a910afcf1fc72779f759ada0ba6d469627256b39607", 16);
    private static final BigInteger PUBLIC_EXPONENT = new BigInteger(
            "258b59eab759dfc1a12c9a81124102fcdcf04a4230e5e9ef99cee8f4e45279aa48482bde9ee92389a8fb1f3b95c228827a2f01a3547c66a399b11022d0d9b55f",
            16);
    private static final BigInteger PRIVATE_EXPONENT = PUBLIC_EXPONENT.modInverse(MODULUS.subtract(BigInteger.ONE));

    private final String appKey;
    private final String appSecret;
    /** The config that /sdk/config answers with. */
    public int maxBatchEvent = 50;
    public List<String> uploadNetwork = Arrays.asList("wifi", "2g", "3g", "4g", "5g");
    public int scanInterval = 30;
    public List<String> disableEvent = new ArrayList<String>();
    public boolean print;
    private final Map<String, List<String>> received = new HashMap<String, List<String>>();
    private final Map<String, int[]> answers = new HashMap<String, int[]>();
    private HttpServer server;

    public AnalyticsServer(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public static void main(String[] args) throws IOException {
        AnalyticsServer server = new AnalyticsServer(args[1], args[2]);
        server.print = true;
        server.start(Integer.parseInt(args[0]));
        System.out.println("Analytics server stand-in on port " + server.port());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies received under a path, in order. */
    public synchronized List<String> received(String path) {
        return new ArrayList<String>(received.getOrDefault(path, new ArrayList<String>()));
    }

    /**
     * Answers the next times requests under path otherwise: with the HTTP status and a JSON error
     * body carrying code, or, for status 200, with that code and an "error" text.
     */
    public synchronized void answer(String path, int status, int code, int times) {
        answers.put(path, new int[] {status, code, times});
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            String sign = hex(hmacMd5(body));
            if (!appKey.equals(exchange.getRequestHeaders().getFirst("ak"))
                    || !sign.equals(exchange.getRequestHeaders().getFirst("sign"))) {
                send(exchange, 403, "{\"code\":4030001}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            byte[] secret = new byte[in.readInt()];
            in.readFully(secret);
            byte[] key = aesKey(secret);
            String text = "";
            if (in.available() > 0) {
                byte[] cipherContent = new byte[in.readInt()];
                in.readFully(cipherContent);
                byte[] plain = aes(Cipher.DECRYPT_MODE, key, cipherContent);
                if ("y".equals(exchange.getRequestHeaders().getFirst("zip"))) {
                    plain = new GZIPInputStream(new ByteArrayInputStream(plain)).readAllBytes();
                }
                text = new String(plain, StandardCharsets.UTF_8);
            }
            int[] order = record(path, text);
            if (order != null && order[0] != 200) {
                send(exchange, order[0], errorBody(order[1]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String answer = order != null
                    ? "{\"code\":" + order[1] + ",\"error\":\"" + errorBody(order[1]).replace("\"", "\\\"") + "\"}"
                    : path.equals("/sdk/config") ? config() : "{\"code\":200}";
            byte[] encrypted = aes(Cipher.ENCRYPT_MODE, key, answer.getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("sign", hex(hmacMd5(encrypted)));
            send(exchange, 200, encrypted);
        } catch (Exception e) {
            send(exchange, 400, "{\"code\":4000001}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Keeps the text; gives the caller's order (status, code) for this request, or null. */
    private synchronized int[] record(String path, String text) {
        received.computeIfAbsent(path, p -> new ArrayList<String>()).add(text);
        if (print) {
            System.out.println(path + " " + text);
        }
        int[] answer = answers.get(path);
        if (answer == null || answer[2] <= 0) {
            return null;
        }
        answer[2]--;
        return answer;
    }

    private static String errorBody(int code) {
        return "{\"code\":" + code + ",\"message\":\"answered so by the caller\"}";
    }

    private String config() {
        return "{\"code\":200,\"config\":{\"timestamp\":" + System.currentTimeMillis()
                + ",\"maxBatchEvent\":" + maxBatchEvent + ",\"uploadNetwork\":" + jsonList(uploadNetwork)
                + ",\"scanInterval\":" + scanInterval + ",\"disableEvent\":" + jsonList(disableEvent) + "}}";
    }

    private static String jsonList(List<String> values) {
        StringBuilder json = new StringBuilder("[");
        for (String value : values) {
            json.append(json.length() > 1 ? "," : "").append('"').append(value).append('"');
        }
        return json.append(']').toString();
    }

    /** The 16-byte AES key: the RSA-encrypted number raised to the private exponent. */
    private static byte[] aesKey(byte[] secret) {
        byte[] number = new BigInteger(1, secret).modPow(PRIVATE_EXPONENT, MODULUS).toByteArray();
        byte[] key = new byte[16];
        int length = Math.min(number.length, 16);
        System.arraycopy(number, number.length - length, key, 16 - length, length);
        return key;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private byte[] hmacMd5(byte[] data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
