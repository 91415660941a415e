/*
 * Launcher whose check does nothing; it runs the application with the raw arguments after the base
 * launch step.
 */
package com.cydevia.core.boot.launchers;

import com.cydevia.core.boot.IApplication;

import org.eclipse.core.runtime.IPlatformRunnable;

public class BasicAppLauncher extends AbstractAppLauncher {

    @Override
    public Object launch(Object arguments, String id, IApplication application) throws Exception {
        // Calling super first stores the id, so getSettings works while the application runs.
        super.launch(arguments, id, application);
        application.run(arguments);

        return IPlatformRunnable.EXIT_OK;
    }

    @Override
    protected void checkApp(IApplication app) throws Exception {
        // do nothing
    }

}
