package com.quararex.xupt;

import java.math.BigInteger;
import java.util.Base64;

/**
 * Converts between base64 and hex, the forms in which the academic system sends its public key
 * and takes the encrypted password.
 */
public class B64 {

    public static String b64tohex(String b64) {
        return hex(Base64.getDecoder().decode(b64));
    }

    public static String hex2b64(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    static String hex(byte[] bytes) {
        return String.format("%0" + 2 * bytes.length + "x", new BigInteger(1, bytes));
    }
}
