/*
 * Reads two scripting flags with Boolean.getBoolean, which is true only when the named JVM system
 * property equals "true" ignoring case, and does not go through the SystemValueReader.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IScriptingConfiguration;

public class ScriptingConfiguration implements IScriptingConfiguration {

    @Override
    public boolean servletEnabled() {
        return Boolean.getBoolean("com.cydevia.scripting.servlet.enabled");
    }

    @Override
    public boolean useRhinoJsEngine() {
        return Boolean.getBoolean("com.cydevia.scripting.useRhinoJsEngine");
    }

}
