/*
 * Names the character encodings for the access and password files and for SVNKit HTTP traffic.
 */
package com.cydevia.core.config;

import org.jetbrains.annotations.NotNull;

public interface IRepositoryConfiguration {

    @NotNull
    String accessFileEncoding();

    @NotNull
    String passwdFileEncoding();

    @NotNull
    String svnkitHttpEncoding();
}
