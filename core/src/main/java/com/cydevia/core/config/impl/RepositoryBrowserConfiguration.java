/*
 * Gives the repository browser's image folder prefix for localization, read through the
 * SystemValueReader and falling back to "images" when the key is not set.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IRepositoryBrowserConfiguration;

import org.jetbrains.annotations.NotNull;

public class RepositoryBrowserConfiguration implements IRepositoryBrowserConfiguration {
    @NotNull
    private final SystemValueReader reader;

    public RepositoryBrowserConfiguration() {
        this.reader = SystemValueReader.getInstance();
    }

    @Override
    public String imageFolderPrefix() {
        return reader.readString("com.cydevia.svnwebclient.localization.imageFolder", "images");
    }
}
