/*
 * Runs an xSocket server that reads one request per data event, dispatches its command line to a
 * registered command, and writes back an error flag and a message. A connection is closed after
 * each reply unless it has sent keepalive, which marks it in the base class and lengthens its
 * timeouts until close arrives. A secure request runs the second handshake phase through the
 * secure mode and, on success, installs a secure messenger once the reply has been sent. Commands
 * that implement the secure interface run only on a secure connection, or when they are privileged
 * and the request's secret equals the SHA-1 checksum of the file found by findPrivilegeFileInDir.
 */
package com.cydevia.core.util.remote.server;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.SHA1;
import com.cydevia.core.util.logging.Log4jHandler;
import com.cydevia.core.util.remote.IRemoteControlReturnValue;
import com.cydevia.core.util.remote.IRemoteControlSecureMode;
import com.cydevia.core.util.remote.internal.SocketRemoteControlBase;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.channels.ClosedChannelException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.xsocket.MaxReadSizeExceededException;
import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.IServer;
import org.xsocket.connection.Server;

public class SocketRemoteControlServer extends SocketRemoteControlBase implements IDisposable {
    static final Logger log = Logger.getLogger(SocketRemoteControlServer.class);

    public static final String CHARSET = "UTF-8";
    public static final String CMD_KEEPALIVE = "keepalive";
    public static final String CMD_CLOSE = "close";
    public static final String CMD_SECURE = "secure";

    private static final boolean LOG_ALL = false;
    private static final long FAST_COMMANDS_IDLE_TIMEOUT = 10000L;
    private static final long SLOW_COMMANDS_IDLE_TIMEOUT = 300000L;
    private static final long KEEPALIVE_IDLE_TIMEOUT = 3600000L;
    private static final long CONNECTION_TIMEOUT = 600000L;
    private static final long KEEPALIVE_CONNECTION_TIMEOUT = Long.MAX_VALUE;

    /**
     * fastCommands picks the idle timeout: 10 s when true, 5 min when false. manyConnections
     * decides whether a cached thread pool replaces the server's own worker pool. The server is
     * already started and listening when the constructor returns.
     */
    public SocketRemoteControlServer(int port, InetAddress addr, Collection<IRemoteControlCommand> commands, boolean fastCommands, boolean manyConnections,
            IRemoteControlSecureMode secureMode) throws IOException {
        super(secureMode);
        overrideJavaLogging();

        SocketRemoteControlServerHandler handler = new SocketRemoteControlServerHandler(commands);

        server = new Server(addr, port, handler);
        // The keepalive command later replaces both of these timeouts, for that connection only.
        server.setIdleTimeoutMillis(fastCommands ? FAST_COMMANDS_IDLE_TIMEOUT : SLOW_COMMANDS_IDLE_TIMEOUT);
        server.setConnectionTimeoutMillis(CONNECTION_TIMEOUT);
        if (!manyConnections) {
            server.setWorkerpool(Executors.newCachedThreadPool());
        }
        server.start();
        log.info("Remote control server socket is ready to listen on " + server.getLocalAddress() + ":" + server.getLocalPort());
    }

    public static void overrideJavaLogging() {
        Log4jHandler.install();
    }

    @Override
    public void dispose() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                log.error("Error occurred while stopping remote control server: " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Assigned once in the constructor; dispose checks it for null before closing.
     */
    private IServer server = null;

    /**
     * Holds the command table and handles every incoming request on any connection; its
     * per-connection state lives in the base class.
     */
    private class SocketRemoteControlServerHandler implements IDataHandler {
        public SocketRemoteControlServerHandler(Collection<IRemoteControlCommand> commands) {
            for (IRemoteControlCommand cmd : commands) {
                // Keys are lower-cased, so lookups by the lower-cased line ignore case. When two
                // commands share a name, the later one replaces the earlier.
                this.commands.put(cmd.getName().toLowerCase(), cmd);
            }
        }

        private final Map<String, IRemoteControlCommand> commands = new HashMap<>();

        @Override
        public boolean onData(INonBlockingConnection nbc) throws IOException, BufferUnderflowException, ClosedChannelException, MaxReadSizeExceededException {
            nbc.setEncoding(CHARSET);
            IRequest request = receiveRequest(nbc);
            if (log.isDebugEnabled()) {
                log.debug("run: line=" + request.getCommandLine());
            }
            String normalizedLine = request.getCommandLine().toLowerCase();

            // Keepalive is remembered per connection through markKeepAlive, so a second request on
            // the same connection still sees it. Without it, every request ends with the
            // connection being closed.
            boolean keepalive = isKeepAlive(nbc);
            boolean setSecureMessenger = false;

            IRemoteControlReturnValue retVal;
            // close sends no reply (retVal stays null). It only clears keepalive, so the
            // connection is closed below.
            if (CMD_CLOSE.equalsIgnoreCase(normalizedLine)) {
                if (log.isDebugEnabled()) {
                    log.debug("Closing keepalive connection from " + nbc.getRemoteAddress() + ":" + nbc.getRemotePort());
                }
                keepalive = false;
                retVal = null;
            } else if (CMD_KEEPALIVE.equalsIgnoreCase(normalizedLine)) {
                if (log.isDebugEnabled()) {
                    log.debug("Keepalive connection requested by " + nbc.getRemoteAddress() + ":" + nbc.getRemotePort());
                }
                keepalive = true;
                markKeepAlive(nbc);
                nbc.setIdleTimeoutMillis(KEEPALIVE_IDLE_TIMEOUT);
                nbc.setConnectionTimeoutMillis(KEEPALIVE_CONNECTION_TIMEOUT);
                retVal = getReturnValue(false, null);
            } else if (CMD_SECURE.equals(request.getCommandName())) {
                IRemoteControlSecureMode secureMode = getSecureMode();
                if (secureMode != null) {
                    IRemoteControlSecureMode.IHandshakeData data = secureMode.serverHandshakePhase2(getAttachmentHolder(nbc), request.getArguments()[0]);
                    if (!data.isError()) {
                        setSecureMessenger = true;
                    }
                    retVal = getReturnValue(data.isError(), data.getData());
                } else {
                    retVal = getReturnValue(true, "Secure mode not supported");
                }
            } else {
                // The whole lower-cased line is tried first with no arguments, so "Status" matches
                // a command named "status". Only if that fails is the parsed command name used,
                // together with the parsed arguments.
                IRemoteControlCommand cmd = commands.get(request.getCommandLine().toLowerCase());
                String[] args = new String[0];
                if (cmd == null && request.getCommandName() != null) {
                    cmd = commands.get(request.getCommandName());
                    args = request.getArguments();
                }

                boolean privilegeGranted = false;
                // The secret is checked whenever one is present, whatever the command. It only
                // matters for privileged secure commands.
                if (request.getPrivilegeSecret() != null) {
                    privilegeGranted = isCorrectSecret(request.getPrivilegeSecret());
                }

                if (cmd == null) {
                    retVal = getReturnValue(true, "Unknown command");
                } else if ((cmd instanceof IRemoteControlSecureCommand) && !isSecure(nbc)
                        && !(((IRemoteControlSecureCommand) cmd).isPrivileged() && privilegeGranted)) {
                    retVal = getReturnValue(true, "Insecure invocation");
                } else {
                    try {
                        if (cmd.isLoggable()) {
                            log.info("Executing remote control command '" + cmd.getName() + "' as requested by " + nbc.getRemoteAddress() + ":" + nbc.getRemotePort());
                        }
                        retVal = cmd.execute(args);
                    } catch (Exception e) {
                        retVal = getReturnValue(true, "Internal error");
                        log.warn("Error occurred while executing command '" + cmd.getName() + "'", e);
                    }
                }
            }

            if (retVal != null) {
                sendReply(nbc, retVal);
            }
            // The reply is written before the close, so a non-keepalive client still receives its
            // answer.
            if (!keepalive) {
                nbc.close();
            }

            // This runs after sendReply, so the handshake answer goes out through the previous
            // messenger. Only later traffic uses the secure one.
            if (setSecureMessenger) {
                setConnectionMessenger(nbc, getSecureMode().getSecureMessenger(getAttachmentHolder(nbc), nbc), true);
            }
            return true;
        }

        /**
         * The secret must equal the SHA1 checksum of the whole privilege file found under the
         * com.cydevia.home system property. If that property is unset or no file is found, the
         * check is false.
         */
        private boolean isCorrectSecret(String secret) {
            String home = System.getProperty("com.cydevia.home");
            if (home == null) {
                return false;
            }

            File f = findPrivilegeFileInDir(new File(home));
            if (f == null) {
                return false;
            }
            // Stays null when the file cannot be read, so no secret matches then.
            String computed = null;
            if (f.isFile() && f.canRead()) {
                try {
                    computed = SHA1.checksum(FileUtils.readFileToByteArray(f));
                } catch (IOException e) {
                    // do nothing
                }
            }
            return computed != null && computed.equals(secret);
        }

        /**
         * Builds a small result object that holds the given flag and message; message may be null,
         * as in the keepalive reply.
         */
        private IRemoteControlReturnValue getReturnValue(boolean error, String message) {
            return new IRemoteControlReturnValue() {
                public boolean isError() {
                    return error;
                }

                public String getMessage() {
                    return message;
                }
            };
        }

    }

    /**
     * Looks in a fixed order and returns the first regular file found. That order is
     * dir/configuration/cydevia.properties, then
     * dir/configuration/multi-instance/_controller.properties, then the same two names under the
     * parent's etc directory. Returns null when none exists.
     */
    public static File findPrivilegeFileInDir(File dir) {
        File f = new File(new File(dir, "configuration"), "cydevia.properties");
        if (f.isFile()) {
            return f;
        }
        f = new File(new File(new File(dir, "configuration"), "multi-instance"), "_controller.properties");
        if (f.isFile()) {
            return f;
        }

        // A dir without a parent, such as a file-system root, skips the etc fallbacks. For
        // example, dir /opt/app/home falls back to /opt/app/etc/cydevia.properties.
        File parentDir = dir.getParentFile();
        if (parentDir != null) {
            f = new File(new File(parentDir, "etc"), "cydevia.properties");
            if (f.isFile()) {
                return f;
            }
            f = new File(new File(new File(parentDir, "etc"), "multi-instance"), "_controller.properties");
            if (f.isFile()) {
                return f;
            }
        }

        return null;
    }

}
