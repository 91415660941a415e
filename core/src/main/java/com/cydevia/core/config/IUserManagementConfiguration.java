/*
 * User-management settings: system and admin accounts, the account vault file, lock and logout
 * timings, and the license and roles given to new accounts.
 */
package com.cydevia.core.config;

import java.io.File;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IUserManagementConfiguration {

    @NotNull
    String systemUser();

    /**
     * Masked as *** in dumps because its name contains password.
     */
    @NotNull
    String systemUserPassword();

    @Nullable
    String adminUser();

    @NotNull
    File userAccountVault();

    long changeUsersLockDuration();

    long logoutReleaseTimeout();

    @Nullable
    String licenseForNewUserAccount();

    @NotNull
    Collection<String> rolesForNewUserAccount();
}
