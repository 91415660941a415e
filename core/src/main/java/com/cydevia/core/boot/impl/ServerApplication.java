/*
 * Runs the server process. It reads the control host and port from system values and opens a
 * socket remote-control server with a single registered command, "shutdown". It then sets the
 * status file to Started OK and blocks until that command counts down a shared latch. The latch is
 * the only state that the command thread and the application thread share. After a grace pause,
 * the finally block disposes of the server, and the run returns the exit code.
 */
package com.cydevia.core.boot.impl;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.boot.IApplication;
import com.cydevia.core.boot.StatusFile;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.impl.SystemValueReader;
import com.cydevia.core.util.remote.IRemoteControlReturnValue;
import com.cydevia.core.util.remote.server.IRemoteControlCommand;
import com.cydevia.core.util.remote.server.IRemoteControlSecureCommand;
import com.cydevia.core.util.remote.server.SocketRemoteControlServer;

import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * The server application (cydevia.server and cydevia.coordinator): it listens on
 * controlHostname:controlPort and runs until a privileged "shutdown" command arrives there.
 */
public class ServerApplication implements IApplication {

    private static final Logger log = Logger.getLogger(ServerApplication.class);
    private static final long REPLY_GRACE_MILLIS = 1000L;

    @Override
    public int run(Object appArg) throws Exception {
        log.info("Server type: " + Configuration.getInstance().getServerType());
        SystemValueReader reader = SystemValueReader.getInstance();
        InetAddress host = InetAddress.getByName(reader.readString(CydeviaProperties.CONTROL_HOST));
        // A port value that is not a number throws NumberFormatException here, so run fails before
        // any server is created.
        int port = Integer.parseInt(reader.readString(CydeviaProperties.CONTROL_PORT));

        // A count of one means the first shutdown call releases the wait. Any further shutdown
        // calls count down a latch already at zero, which does nothing.
        final CountDownLatch shutdown = new CountDownLatch(1);
        IRemoteControlCommand shutdownCommand = new IRemoteControlSecureCommand() {
            @Override
            public String getName() {
                return "shutdown";
            }

            @Override
            public IRemoteControlReturnValue execute(String... args) {
                // This runs on whichever thread the server uses to execute commands, and it wakes
                // the application thread blocked in await.
                shutdown.countDown();
                return new IRemoteControlReturnValue() {
                    @Override
                    public boolean isError() {
                        return false;
                    }

                    @Override
                    public String getMessage() {
                        return "Shutting down";
                    }
                };
            }

            @Override
            public boolean isLoggable() {
                return true;
            }

            @Override
            public boolean isPrivileged() {
                return true;
            }
        };

        // The server is created before the try block, so a failing constructor leaves run with
        // nothing to dispose of.
        SocketRemoteControlServer server = new SocketRemoteControlServer(port, host, Collections.singletonList(shutdownCommand), true, false, null);
        try {
            StatusFile.getInstance().setStatus(StatusFile.STATUS_STARTED_OK);
            log.info(StatusFile.STATUS_STARTED_OK);
            // This blocks with no timeout. An interrupt throws out of run, and the server is still
            // disposed of in the finally block.
            shutdown.await();
            log.info("Shutdown requested");
            // The command counts down before its reply is written: give the reply time to reach
            // the client before dispose closes the connections.
            Thread.sleep(REPLY_GRACE_MILLIS);
        } finally {
            // This runs after a normal shutdown and also after any exception thrown once the
            // server exists.
            server.dispose();
        }
        return CODE_EXIT;
    }
}
