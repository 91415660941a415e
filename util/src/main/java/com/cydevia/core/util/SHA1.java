/*
 * Computes the SHA-1 digest of a byte array and writes it out as hexadecimal text.
 */
package com.cydevia.core.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

public class SHA1 {

    private SHA1() {
    }

    /**
     * Lower-case hex of the SHA-1 digest, always 40 characters.
     */
    @NotNull
    public static String checksum(@NotNull byte[] data) {
        try {
            StringBuilder sb = new StringBuilder(40);
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                // The mask after the shift drops the sign bits a byte gets when widened: for 0xAB,
                // (b >> 4) & 0xf is 10 and b & 0xf is 11, giving ab.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
