/*
 * A named remote command that runs with string arguments, returns a result and says whether its
 * calls are logged.
 */
package com.cydevia.core.util.remote.server;

import com.cydevia.core.util.remote.IRemoteControlReturnValue;

public interface IRemoteControlCommand {
    String getName();
    IRemoteControlReturnValue execute(String... args);
    boolean isLoggable();
}
