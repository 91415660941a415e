package com.cydevia.core.util;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

    /**
     * Null (as when a peer closed the connection instead of replying) or malformed data is an
     * IOException.
     */
    @NotNull
    public static byte[] decode(@Nullable String encoded) throws IOException {
        if (encoded == null) {
            throw new IOException("No Base64 data");
        }
        try {
            return java.util.Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data", e);
        }
    }
}
