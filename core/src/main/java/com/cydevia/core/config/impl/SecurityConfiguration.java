/*
 * Reads security settings under PREFIX through the SystemValueReader, with two file paths taken
 * from plain system properties. The tcsso settings are built once per instance with the same
 * prefix and reader, so each call on one instance returns the same object.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.ISecurityConfiguration;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class SecurityConfiguration implements ISecurityConfiguration {
    @NotNull
    private static final String PREFIX = "com.siemens.cydevia.security.";

    @NotNull
    private final SystemValueReader reader;

    @NotNull
    private final TcssSecurityConfiguration tcssConfiguration;

    public SecurityConfiguration() {
        this.reader = SystemValueReader.getInstance();
        tcssConfiguration = new TcssSecurityConfiguration(PREFIX, reader);
    }

    @Override
    @NotNull
    public TcssSecurityConfiguration tcsso() {
        return tcssConfiguration;
    }

    @Override
    @NotNull
    public String appId() {
        return ObjectUtils.notNull(reader.readString(PREFIX + "appId", "Cydevia"));
    }

    @Override
    @NotNull
    public String authMethod() {
        return ObjectUtils.notNull(reader.readString(PREFIX + "auth.method", "form"));
    }

    @Override
    @NotNull
    public String svnHttpPasswdFile() {
        // The svn.passwd.file system property serves as the default, so the prefixed key overrides
        // it when set.
        String svnPasswdFile = System.getProperty("svn.passwd.file");
        return ObjectUtils.notNull(reader.readString(PREFIX + "svnhttp.passwd.file", svnPasswdFile));
    }

    @Override
    @NotNull
    public String svnServePasswdFile() {
        // No default is passed here, unlike the other string settings.
        return ObjectUtils.notNull(reader.readString(PREFIX + "svnserve.passwd.file"));
    }

    @Override
    @NotNull
    public String htpasswdFile() {
        // Read straight from system properties, not through the reader.
        return ObjectUtils.notNull(System.getProperty("htpasswd.path"));
    }

    @Override
    public boolean canRunExecuteCommandJob() {
        return reader.readBoolean(PREFIX + "executeCommandJob.enabled", true);
    }

    @Override
    public boolean canExecuteBuilds() {
        return reader.readBoolean(PREFIX + "executingBuilds.enabled", true);
    }

    @Override
    public boolean canExecuteCalculations() {
        return reader.readBoolean(PREFIX + "executingCalculations.enabled", true);
    }

    @Override
    public boolean skipAuthenticationForNotificationImages() {
        // Either key can turn this on: the result is true if the prefixed key or the Tomcat
        // authenticator key is true, and false when both are unset.
        boolean first = reader.readBoolean(PREFIX + "skipAuthenticationForNotificationImages", false);
        boolean second = reader.readBoolean("org.apache.catalina.authenticator.AuthenticatorBase.skipAuthenticationForNotificationImages", false);
        if (first || second) {
            return true;
        } else {
            return false;
        }
    }

}
