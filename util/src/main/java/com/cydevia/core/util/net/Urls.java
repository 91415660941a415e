/*
 * Reduces a URL to protocol and authority, dropping path, query and fragment; a malformed result
 * becomes an unchecked exception.
 */
package com.cydevia.core.util.net;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class Urls {

    private Urls() {
    }

    @NotNull
    public static URL getBaseUrl(@NotNull URL url) {
        try {
            return new URL(url.getProtocol() + "://" + url.getAuthority());
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

}
