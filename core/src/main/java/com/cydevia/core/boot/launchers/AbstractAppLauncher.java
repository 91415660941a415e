/*
 * Base launcher that stores the application id, runs the subclass's checkApp hook and reports a
 * normal exit; the stored id later selects which settings getSettings returns.
 */
package com.cydevia.core.boot.launchers;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.boot.IAppLauncher;
import com.cydevia.core.boot.IApplication;
import com.cydevia.core.util.settings.ISettings;

import org.eclipse.core.runtime.IPlatformRunnable;

public abstract class AbstractAppLauncher implements IAppLauncher {

    protected String appId = null;

    protected AbstractAppLauncher() {
    }

    @Override
    public Object launch(Object arguments, String id, IApplication application) throws Exception {
        this.appId = id;
        // An exception from checkApp propagates out of launch, so no exit code is returned.
        checkApp(application);

        return IPlatformRunnable.EXIT_OK;
    }

    protected abstract void checkApp(IApplication app) throws Exception;

    protected ISettings getSettings() {
        // Uses the id saved by launch; before launch runs, appId is still null.
        return BootPlugin.getDefault().getSettings(appId);
    }
}
