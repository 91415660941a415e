/*
 * Supplies single sign-on settings by reading system properties under a caller-chosen prefix
 * through a SystemValueReader. The two URLs are required and raise ConfigurationException when
 * unset, while the two parameter names fall back to fixed defaults.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.ITcssSecurityConfiguration;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public final class TcssSecurityConfiguration implements ITcssSecurityConfiguration {

    @NotNull
    private final String prefix;

    @NotNull
    private final SystemValueReader reader;

    public TcssSecurityConfiguration(@NotNull String prefix, @NotNull SystemValueReader reader) {
        // The prefix is concatenated with no separator, so a prefix of "app." yields keys such as
        // "app.tcsso.loginUrl".
        this.prefix = prefix;
        this.reader = reader;
    }

    @Override
    public @NotNull String loginUrl() {
        return ObjectUtils.notNull(reader.readString(prefix + "tcsso.loginUrl"));
    }

    @Override
    public @NotNull String serviceUrl() {
        return ObjectUtils.notNull(reader.readString(prefix + "tcsso.serviceUrl"));
    }

    @Override
    public @NotNull String paramAppUserId() {
        return ObjectUtils.notNull(reader.readString(prefix + "tcsso.param.appUserId", "TCSSO_APP_USER_ID"));
    }

    @Override
    public @NotNull String paramSessionKey() {
        return ObjectUtils.notNull(reader.readString(prefix + "tcsso.param.sessionKey", "TCSSO_SESSION_KEY"));
    }

}
