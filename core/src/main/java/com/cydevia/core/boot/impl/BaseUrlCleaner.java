/*
 * Strips the scheme's default port from a base URL and stores the result as a system property. If
 * that property is already set, its value replaces the argument, so the caller's string is only a
 * fallback.
 */
package com.cydevia.core.boot.impl;

import org.jetbrains.annotations.NotNull;

public final class BaseUrlCleaner {

    public static void removeDefaultPortFromBaseUrl(@NotNull String baseUrl, @NotNull String propertyName) {
        // The set property wins over the argument, so calling again with the same property name
        // re-cleans the stored value.
        if (System.getProperties().containsKey(propertyName)) {
            baseUrl = System.getProperty(propertyName).trim();
        } else {
            baseUrl = baseUrl.trim();
        }
        if (baseUrl.startsWith("https://")) {
            if (baseUrl.endsWith(":443") || baseUrl.contains(":443/")) {
                baseUrl = baseUrl.replaceAll(":443$", "").replace(":443/", "/");
            }
        } else {
            if (baseUrl.endsWith(":80") || baseUrl.contains(":80/")) {
                baseUrl = baseUrl.replaceAll(":80$", "").replace(":80/", "/");
            }
        }
        System.setProperty(propertyName, baseUrl);
    }

}
