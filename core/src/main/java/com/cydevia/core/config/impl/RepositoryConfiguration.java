/*
 * Resolves the encodings for access files, password files and SVNKit HTTP. Each is taken from its
 * own key and otherwise from the JVM file.encoding property, which in turn defaults to UTF-8.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IRepositoryConfiguration;
import com.cydevia.core.util.ObjectUtils;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public class RepositoryConfiguration implements IRepositoryConfiguration {
    private static final String PREFIX = "com.cydevia.platform.repository.";

    @NotNull
    private final SystemValueReader reader = SystemValueReader.getInstance();

    /**
     * Captured once when the instance is built; because the root configuration creates a new
     * instance per call, a later change to file.encoding is seen by the next instance.
     */
    @NotNull
    private final String fileEncoding = System.getProperty("file.encoding", StandardCharsets.UTF_8.name());

    @Override
    @NotNull
    public String accessFileEncoding() {
        String accessFileEncoding = reader.readString(PREFIX + "accessFileEncoding", null);
        return ObjectUtils.notNull(accessFileEncoding == null ? fileEncoding : accessFileEncoding);
    }

    @Override
    @NotNull
    public String passwdFileEncoding() {
        String passwdFileEncoding = reader.readString(PREFIX + "passwdFileEncoding", null);
        return ObjectUtils.notNull(passwdFileEncoding == null ? fileEncoding : passwdFileEncoding);
    }

    @NotNull
    @Override
    public String svnkitHttpEncoding() {
        // This key sits outside PREFIX.
        String svnkitHttpEncoding = reader.readString("svnkit.http.encoding", null);
        return ObjectUtils.notNull(svnkitHttpEncoding == null ? fileEncoding : svnkitHttpEncoding);
    }
}
