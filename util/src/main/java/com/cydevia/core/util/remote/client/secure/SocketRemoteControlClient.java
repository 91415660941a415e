/*
 * Sends text commands to a remote-control server over xSocket blocking connections and returns the
 * parsed replies. The public executeCommand gets a connection from getConnection, which either
 * polls one of two bounded idle pools or builds a new connection via createConnection (keep-alive
 * request, optional secure handshake, optional callback). It then writes and flushes the request,
 * and its finally block hands the connection to closeConnection. closeConnection closes
 * non-keep-alive connections and pools the others by their secure flag; for commands sent without
 * waiting, it first queues them to a daemon thread that reads and drops the reply. dispose stops
 * that thread and sends close to every pooled connection.
 */
package com.cydevia.core.util.remote.client.secure;

import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.remote.IRemoteControlReturnValue;
import com.cydevia.core.util.remote.IRemoteControlSecureMode;
import com.cydevia.core.util.remote.internal.SocketRemoteControlBase;
import com.cydevia.core.util.remote.server.SocketRemoteControlServer;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.xsocket.connection.BlockingConnection;
import org.xsocket.connection.IBlockingConnection;

public class SocketRemoteControlClient extends SocketRemoteControlBase implements IDisposable {

    private static final Logger log = Logger.getLogger(SocketRemoteControlClient.class);

    /**
     * Lets the connection callback run commands on a freshly created connection before it is first
     * used or pooled; each of these commands waits for its reply.
     */
    public interface IEstablishedConnection {
        IRemoteControlReturnValue executeCommand(String name, String... args) throws IOException;
    }

    /**
     * Checked only in createConnection, after the keep-alive request and any secure handshake have
     * completed.
     */
    public interface IConnectionCallback {

        /**
         * Callback function that is called on established connection, before command is sent
         * to server. Connection is closed on return false. If an exception is thrown,
         * connection is closed.
         *
         * @param connection
         * @return whether it is still OK to use connection
         * @throws IOException
         */
        boolean connectionEstablished(IEstablishedConnection connection) throws IOException;
    }

    /**
     * Read timeout set on every connection: 5 * 60 * 1000 = 300000 ms, so one reply wait blocks
     * for at most five minutes.
     */
    private static final int REPLY_TIMEOUT = 5 * 60 * 1000;

    /**
     * Capacity of each idle pool, read once from a system property and defaulting to 10; a
     * connection returned while its pool already holds this many is disposed instead.
     */
    private static final int MAX_IDLE_CONNECTIONS = Integer.getInteger("cydevia.remote.control.max.idle.connections", 10);

    private final int port;

    private final InetAddress addr;

    private final boolean supportKeepAlive;

    private final IConnectionCallback connectionCallback;

    public SocketRemoteControlClient(int port, InetAddress addr, boolean supportKeepAlive, IRemoteControlSecureMode secureMode,
            IConnectionCallback connectionCallback) {
        super(secureMode);
        // A callback is only accepted together with keep-alive support; otherwise construction
        // fails before the discard thread is started.
        if (!supportKeepAlive && connectionCallback != null) {
            throw new IllegalArgumentException("supportKeepAlive is required for connectionCallback");
        }
        SocketRemoteControlServer.overrideJavaLogging();
        this.port = port;
        this.addr = addr;
        this.supportKeepAlive = supportKeepAlive;
        this.connectionCallback = connectionCallback;
        // The field initializers below, including this thread, run before the constructor body, so
        // the thread already exists here; as a daemon it does not keep the JVM running.
        discardReplyThread.setDaemon(true);
        discardReplyThread.start();
    }

    /**
     * Idle keep-alive connections without a secure messenger, handed out in FIFO order by
     * getConnection.
     */
    private final BlockingQueue<IBlockingConnection> idleKeepAliveConnections = new ArrayBlockingQueue<IBlockingConnection>(
            MAX_IDLE_CONNECTIONS, true); // fair

    /**
     * Idle connections whose secure handshake succeeded; kept apart so a secure command never
     * receives a plain connection from a pool.
     */
    private final BlockingQueue<IBlockingConnection> idleSecureConnections = new ArrayBlockingQueue<IBlockingConnection>(
            MAX_IDLE_CONNECTIONS, true); // fair

    /**
     * Unbounded, so put from closeConnection and stopDiscardReplyThread does not block; holds
     * keep-alive connections whose reply is still unread.
     */
    final BlockingQueue<IBlockingConnection> discardReplyConnections = new LinkedBlockingQueue<IBlockingConnection>();

    public int getServerPort() {
        return port;
    }

    public InetAddress getServerAddress() {
        return addr;
    }

    /**
     * Takes connections one at a time until it takes the stop marker; an exception from one
     * connection is swallowed so later connections are still drained.
     */
    private final Thread discardReplyThread = new Thread() {
        @Override
        public void run() {
            while (true) {
                try {
                    IBlockingConnection bc = discardReplyConnections.take();
                    if (bc == STOP_DISCARD_REPLY_PROCESSING) {
                        break;
                    }
                    discardReplyAndClose(bc);
                } catch (Exception e) {
                    // keep processing remaining connections
                }
            }
        }
    };

    /**
     * Consumes the pending reply so the next command on this connection does not read it as its
     * own, then returns the connection to its idle pool through closeConnection; if reading fails
     * the connection is closed instead.
     */
    void discardReplyAndClose(IBlockingConnection bc) {
        try {
            receiveReply(bc);
            closeConnection(bc, false);
        } catch (IOException e) {
            try {
                bc.close();
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Stop marker for the discard thread, matched only by reference there; every method of this
     * proxy returns null.
     */
    static final IBlockingConnection STOP_DISCARD_REPLY_PROCESSING = (IBlockingConnection) Proxy.newProxyInstance(SocketRemoteControlClient.class
            .getClassLoader(), new Class[] { IBlockingConnection.class }, new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return null;
        }
    });

    /**
     * Connections queued before the marker are still drained first; an interrupt while putting is
     * ignored.
     */
    private void stopDiscardReplyThread() {
        try {
            discardReplyConnections.put(STOP_DISCARD_REPLY_PROCESSING);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sends close without waiting for a reply, through the connection's current messenger, then
     * closes the socket. An IOException while sending just closes and returns; any other throwable
     * closes and is rethrown.
     */
    private void dispose(IBlockingConnection bc) {
        try {
            // try to send close command
            executeCommand(bc, "close", false);
        } catch (IOException e) {
            try {
                bc.close();
            } catch (IOException e1) {
            }
            return;
        } catch (Throwable e) {
            try {
                bc.close();
            } catch (IOException e1) {
            }
            throw e;
        }
        try {
            bc.close();
        } catch (IOException e) {
        }

    }

    /**
     * Stops the discard thread first, then drains both idle pools and disposes each connection;
     * connections currently taken out by running commands are not touched here.
     */
    @Override
    public void dispose() {
        // cleanup resources
        stopDiscardReplyThread();
        IBlockingConnection bc;
        while ((bc = idleKeepAliveConnections.poll()) != null) {
            dispose(bc);
        }
        while ((bc = idleSecureConnections.poll()) != null) {
            dispose(bc);
        }
    }

    /**
     * The wrapper always waits for the reply and bypasses the pools, so the callback's commands
     * run on exactly this connection.
     */
    private IEstablishedConnection establishConnection(final IBlockingConnection bc) {
        return new IEstablishedConnection() {
            @Override
            public IRemoteControlReturnValue executeCommand(String name, String... args) throws IOException {
                return SocketRemoteControlClient.this.executeCommand(bc, name, true, args);
            }
        };
    }

    /**
     * Builds and prepares one connection; with autoflush off nothing is sent until executeCommand
     * flushes.
     */
    private IBlockingConnection createConnection(boolean keepalive, boolean secure) throws IOException {
        IBlockingConnection bc = new BlockingConnection(addr, port);
        bc.setEncoding("UTF-8");
        bc.setReadTimeoutMillis(REPLY_TIMEOUT);
        bc.setAutoflush(false);
        // The keep-alive request waits for its reply but does not check it; only after that reply
        // is the connection flagged as reusable.
        if (keepalive) {
            // send keepalive
            executeCommand(bc, "keepalive", true);
            // mark connection as keep-alive
            markKeepAlive(bc);
        }
        // Handshake: phase 1 data is sent as "secure", and the server's reply message feeds phase
        // 3. Only on success is the secure messenger installed, and it marks the connection secure
        // so it is pooled separately. On any failure the connection is closed with an IOException.
        if (secure) {
            IRemoteControlSecureMode secureMode = getSecureMode();
            // Without a configured secure mode the handshake is skipped and the connection stays
            // plain.
            if (secureMode != null) {
                IRemoteControlSecureMode.IAttachmentHolder attachmentHolder = getAttachmentHolder(bc);
                IRemoteControlSecureMode.IHandshakeData data = secureMode.clientHandshakePhase1(attachmentHolder);
                if (!data.isError()) {
                    IRemoteControlReturnValue serverReply = executeCommand(bc, "secure", true, data.getData());
                    if (!serverReply.isError()) {
                        data = secureMode.clientHandshakePhase3(attachmentHolder, serverReply.getMessage());
                        if (!data.isError()) {
                            setConnectionMessenger(bc, secureMode.getSecureMessenger(attachmentHolder, bc), true);
                        }
                    }
                }
                // A failed handshake never leaves a plain connection for a secure command.
                if (!isSecure(bc)) {
                    bc.close();
                    throw new IOException("Secure handshake failed");
                }
            }
        }
        // success stays false if the callback throws, so the finally block closes the connection
        // on a false return, an exception or an error alike; the catch blocks only rethrow.
        if (connectionCallback != null) {
            IEstablishedConnection establishedConnection = establishConnection(bc);
            boolean success = false;
            try {
                success = connectionCallback.connectionEstablished(establishedConnection);
            } catch (IOException e) {
                throw e;
            } catch (RuntimeException e) {
                throw e;
            } finally {
                if (!success) {
                    bc.close();
                }
            }
        }
        return bc;
    }

    private IBlockingConnection getConnection(boolean createNew, boolean secure) throws IOException {
        // Without keep-alive support, each plain command gets a new connection, which
        // closeConnection closes after use because it is not marked keep-alive.
        if (!supportKeepAlive && !secure) {
            // no pooling allowed per constructor
            return createConnection(false, false);
        }

        IBlockingConnection bc = null;
        // createNew skips the pools; the retry path in executeCommand uses it after a connection
        // failed.
        if (!createNew) {
            if (secure) {
                bc = idleSecureConnections.poll();
            } else {
                bc = idleKeepAliveConnections.poll();
            }
        }
        // Connections created on this path are always keep-alive, secure ones included, so they
        // can later be returned to a pool.
        if (bc == null) {
            bc = createConnection(true, secure);
        }
        return bc;
    }

    private void closeConnection(IBlockingConnection bc, boolean discardReply) throws IOException {
        // Only connections flagged in createConnection are reusable; any other connection is
        // closed at once.
        if (!isKeepAlive(bc)) {
            // close connection
            bc.close();
        } else {
            // When the caller did not wait, the server's reply is still unread, so the discard
            // thread reads it and then calls this method again with discardReply false.
            if (discardReply) {
                try {
                    discardReplyConnections.put(bc);
                } catch (InterruptedException e) {
                }
            } else {
                BlockingQueue<IBlockingConnection> idleConnections = isSecure(bc) ? idleSecureConnections : idleKeepAliveConnections;
                // offer fails when the pool is full; the surplus connection is sent close and shut
                // down.
                if (!idleConnections.offer(bc)) {
                    // dispose connection
                    dispose(bc);
                }
            }
        }
    }

    /**
     * Lower-cases the command name; the explicit flush is needed because autoflush is off. Returns
     * null when no reply is awaited.
     */
    protected IRemoteControlReturnValue executeCommand(IBlockingConnection bc, String name, boolean waitForReply, String... args) throws IOException {
        sendRequest(bc, name.toLowerCase(), args);
        bc.flush();
        if (waitForReply) {
            return receiveReply(bc);
        }
        return null;
    }

    /**
     * With waitForReply false this returns null and leaves the reply to the discard thread;
     * restartable controls the single retry below.
     */
    public IRemoteControlReturnValue executeCommand(String name, boolean waitForReply, boolean secure, boolean restartable, String... args) throws IOException {
        IBlockingConnection bc = getConnection(false, secure);
        boolean failedExecution = true;
        try {
            IRemoteControlReturnValue retVal = executeCommand(bc, name, waitForReply, args);
            failedExecution = false;
            return retVal;
        } catch (Exception e) {
            // Without restartable, only a ClosedChannelException on a keep-alive connection, such
            // as a pooled one closed while idle, is retried; anything else is rethrown, with
            // checked non-IO exceptions wrapped in RuntimeException.
            if (!restartable) {
                if (!(e instanceof ClosedChannelException) || !isKeepAlive(bc)) {
                    if (e instanceof RuntimeException) {
                        throw (RuntimeException) e;
                    }
                    if (e instanceof IOException) {
                        throw (IOException) e;
                    }
                    throw new RuntimeException(e);
                }
            }

            // One retry on a new connection that bypasses the pools; if it fails too, that
            // exception propagates and the finally block closes the new connection.
            try {
                bc.close();
            } catch (IOException e1) {
            }
            bc = getConnection(true, secure);
            IRemoteControlReturnValue retVal = executeCommand(bc, name, waitForReply, args);
            failedExecution = false;
            return retVal;
        } finally {
            // bc refers to whichever connection ran last; on success it goes through
            // closeConnection, which queues it for reply discarding when the reply was not
            // awaited.
            if (failedExecution) {
                try {
                    bc.close();
                } catch (IOException e1) {
                }
            } else {
                closeConnection(bc, !waitForReply);
            }
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("SocketRemoteControlClient[").append(addr).append(":").append(port).append("]").toString();
    }
}
