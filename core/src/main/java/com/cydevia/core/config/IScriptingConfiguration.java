/*
 * Scripting settings: whether the servlet is enabled and whether the Rhino JavaScript engine is
 * used.
 */
package com.cydevia.core.config;

public interface IScriptingConfiguration {

    boolean servletEnabled();

    boolean useRhinoJsEngine();
}
