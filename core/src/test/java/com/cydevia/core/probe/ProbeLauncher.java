package com.cydevia.core.probe;

import com.cydevia.core.boot.IApplication;
import com.cydevia.core.boot.launchers.BasicAppLauncher;
import com.cydevia.core.util.settings.ISettings;

/**
 * Test-only launcher: counts its runs in the launcher settings of its application.
 */
public class ProbeLauncher extends BasicAppLauncher {

    @Override
    protected void checkApp(IApplication app) {
        ISettings settings = getSettings();
        int runs = settings.getInt("runs", 0) + 1;
        settings.put("runs", runs);
        System.out.println("probe runs=" + runs);
    }
}
