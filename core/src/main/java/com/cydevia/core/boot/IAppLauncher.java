/*
 * Launches a named application with an argument and returns its result.
 */
package com.cydevia.core.boot;

public interface IAppLauncher {

    public Object launch(Object arg, String appName, IApplication app) throws Exception;
}
