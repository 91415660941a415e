package com.cydevia.core.util;

import org.jetbrains.annotations.NotNull;

public class UUID {

    private UUID() {
    }

    /**
     * A random UUID in its 36-character text form.
     */
    @NotNull
    public static String nextUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
