/*
 * Security settings: authentication method, password file locations and permission flags for jobs,
 * builds and calculations, plus the nested tcsso sub-configuration.
 */
package com.cydevia.core.config;

import org.jetbrains.annotations.NotNull;

public interface ISecurityConfiguration {

    @NotNull
    String DEFAULT_AUTH_METHOD = "form";

    @NotNull
    ITcssSecurityConfiguration tcsso();

    @NotNull
    String appId();

    @NotNull
    String authMethod();

    /**
     * The comparison is case-sensitive, so an authMethod of Form does not count as the default.
     */
    default boolean isDefaultAuthMethod() {
        return DEFAULT_AUTH_METHOD.equals(authMethod());
    }

    @NotNull
    String svnHttpPasswdFile();

    @NotNull
    String svnServePasswdFile();

    @NotNull
    String htpasswdFile();

    boolean canRunExecuteCommandJob();

    boolean canExecuteBuilds();

    boolean canExecuteCalculations();

    boolean skipAuthenticationForNotificationImages();
}
