/*
 * Login and service URLs plus the names of the request parameters carrying the user id and session
 * key.
 */
package com.cydevia.core.config;

import org.jetbrains.annotations.NotNull;

public interface ITcssSecurityConfiguration {

    @NotNull
    String loginUrl();

    @NotNull
    String serviceUrl();

    @NotNull
    String paramAppUserId();

    @NotNull
    String paramSessionKey();
}
