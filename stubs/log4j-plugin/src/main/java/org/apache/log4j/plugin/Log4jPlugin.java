/*
 * Stand-in for the log4j plug-in that the boot plug-in expects. It is not the real plug-in: it only
 * applies the log4j configuration shipped beside this class for a logging context.
 */
package org.apache.log4j.plugin;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Plugin;

public class Log4jPlugin extends Plugin {

    private static Log4jPlugin instance;

    public Log4jPlugin(IPluginDescriptor descriptor) {
        super(descriptor);
        instance = this;
    }

    public static Log4jPlugin getDefault() {
        return instance;
    }

    /**
     * Applies log4j-CONTEXT.properties, for example log4j-NODE.properties.
     */
    public void configure(String context) {
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(Log4jPlugin.class.getResource("log4j-" + context + ".properties"));
    }
}
