package com.elrora.tuyu.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

    /**
     * The SHA-1 digest of the text's UTF-8 bytes as 40 lower-case hex digits.
     */
    public static String encrypt(String text) throws NoSuchAlgorithmException
    {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
