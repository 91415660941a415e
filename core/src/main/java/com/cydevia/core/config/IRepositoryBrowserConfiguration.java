/*
 * Repository browser setting: the prefix for image folders.
 */
package com.cydevia.core.config;

public interface IRepositoryBrowserConfiguration {

    String imageFolderPrefix();
}
