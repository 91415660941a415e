package com.cydevia.core.util;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Standard alphabet with padding and no line breaks, so an encoded value fits on one protocol line.
 */
public class Base64 {

    private Base64() {
    }

    @NotNull
    public static String encodeBytes(@NotNull byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    @NotNull
    public static byte[] decode(@NotNull String encoded) throws IOException {
        try {
            return java.util.Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data", e);
        }
    }
}
