/*
 * A remote command that the server refuses on an insecure connection, unless the command is
 * privileged and the request carries a correct privilege secret.
 */
package com.cydevia.core.util.remote.server;

public interface IRemoteControlSecureCommand extends IRemoteControlCommand {
    boolean isPrivileged();
}
