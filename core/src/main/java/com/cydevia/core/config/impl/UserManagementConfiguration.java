/*
 * Provides account and login settings from JVM system properties via the shared SystemValueReader,
 * treating the credentials and the vault file as required. Durations are in milliseconds, built
 * from the MINUTE constant.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IUserManagementConfiguration;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserManagementConfiguration implements IUserManagementConfiguration {

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @NotNull
    private final SystemValueReader reader;

    public UserManagementConfiguration() {
        this.reader = SystemValueReader.getInstance();
    }

    @Override
    public @NotNull String systemUser() {
        return reader.readString("login");
    }

    @Override
    public @NotNull String systemUserPassword() {
        return reader.readString("password");
    }

    @Override
    public @Nullable String adminUser() {
        return reader.readString("adminUser", null);
    }

    @Override
    public @NotNull File userAccountVault() {
        return reader.readFile("userAccountVault");
    }

    @Override
    public long changeUsersLockDuration() {
        // The default is 20 * 60,000 = 1,200,000 ms.
        return reader.readLong("change.users.lock.duration", 20 * MINUTE);
    }

    @Override
    public long logoutReleaseTimeout() {
        return reader.readLong("logout.release.timeout", 5 * MINUTE);
    }

    @Override
    public @Nullable String licenseForNewUserAccount() {
        // Read directly, so an empty property value is returned as an empty string rather than
        // null.
        return System.getProperty("licenseForNewUserAccount");
    }

    @Override
    public @NotNull Collection<String> rolesForNewUserAccount() {
        // The "user" default applies only when the property is absent, and a set but blank value
        // gives an empty collection.
        return reader.readStrings("rolesForNewUserAccount", Collections.singletonList("user"));
    }
}
