package com.quararex.xupt;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption of the login password with the academic system's public key.
 */
public class RSAEncoder {

    /**
     * Returns the hex of the PKCS#1 v1.5 encryption of plain under the key (modulus, exponent),
     * both given in hex.
     */
    public static String RSAEncrypt(String plain, String modulusHex, String exponentHex) throws GeneralSecurityException {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulusHex, 16), new BigInteger(exponentHex, 16));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
        return B64.hex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
