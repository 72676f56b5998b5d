// Stand-in for the outside library's com.mob.tools.utils.Data: hex, MD5 and AES-128
// (AES/ECB/PKCS5Padding).
package com.mob.tools.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Data {

    public static String byteToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static String MD5(String text) {
        try {
            return byteToHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] AES128Encode(byte[] key, String text) throws Throwable {
        return text == null ? null : AES128Encode(key, text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] AES128Encode(byte[] key, byte[] data) throws Throwable {
        return aes(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] AES128Decode(byte[] key, byte[] data) throws Throwable {
        return aes(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Throwable {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
