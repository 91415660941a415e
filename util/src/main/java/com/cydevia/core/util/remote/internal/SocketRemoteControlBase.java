/*
 * Implements a line-based request and reply protocol: sendRequest and receiveReply serve the
 * sending side, receiveRequest and sendReply the receiving side. Per-connection state lives in a
 * ConnectionAttachment stored as the xSocket connection's attachment; it holds the messenger, the
 * secure-mode attachment and the keep-alive and secure flags. The messenger is created lazily as a
 * plain DefaultMessenger unless setConnectionMessenger installed another one, so every send and
 * receive goes through whatever messenger the connection holds at that moment.
 */
package com.cydevia.core.util.remote.internal;

import com.cydevia.core.util.remote.IRemoteControlMessenger;
import com.cydevia.core.util.remote.IRemoteControlReturnValue;
import com.cydevia.core.util.remote.IRemoteControlSecureMode;

import java.io.IOException;

import org.xsocket.IDataSink;
import org.xsocket.IDataSource;
import org.xsocket.connection.IConnection;

public abstract class SocketRemoteControlBase {

    public static final boolean DEBUG = false;

    /**
     * May be null, which the client checks before starting a handshake.
     */
    private final IRemoteControlSecureMode secureMode;

    public SocketRemoteControlBase(IRemoteControlSecureMode secureMode) {
        this.secureMode = secureMode;
    }

    protected IRemoteControlSecureMode getSecureMode() {
        return secureMode;
    }

    public interface IRequest {
        String getPrivilegeSecret();

        String getCommandLine();

        String getCommandName();

        String[] getArguments();
    }

    /**
     * Writes straight to the connection and reads lines from it; beginMessage and sendMessage do
     * nothing, so flushing is left to the caller.
     */
    private static final class DefaultMessenger implements IRemoteControlMessenger {
        private final IConnection connection;

        private final ILineReader lineReader;

        public DefaultMessenger(IConnection connection) {
            this.connection = connection;
            // The connection must also be an IDataSource and, for writing, an IDataSink, or these
            // casts fail.
            this.lineReader = RemoteControlReturnValueSerializer.getDataSourceLineReader((IDataSource) connection);
        }

        @Override
        public void beginMessage() throws IOException {
            // No op
        }

        @Override
        public ILineReader receiveMessage() throws IOException {
            return lineReader;
        }

        @Override
        public void sendMessage() throws IOException {
            // No op
        }

        @Override
        public void writeToMessage(String data) throws IOException {
            ((IDataSink) connection).write(data);
        }

    }

    /**
     * One per connection; keepalive and secure start false and are set only through markKeepAlive
     * and setConnectionMessenger.
     */
    protected static final class ConnectionAttachment implements IRemoteControlSecureMode.IAttachmentHolder {
        private IRemoteControlMessenger messenger = null;

        private Object secureAttachment = null;

        private boolean keepalive = false;

        private boolean secure = false;

        @Override
        public Object getAttachment() {
            return secureAttachment;
        }

        @Override
        public void setAttachment(Object attachment) {
            this.secureAttachment = attachment;
        }
    }

    /**
     * Assumes any existing attachment is a ConnectionAttachment; with create false it returns null
     * for a connection without one, which isSecure and isKeepAlive read as false.
     */
    protected ConnectionAttachment getConnectionAttachment(IConnection connection, boolean create) {
        ConnectionAttachment ca = (ConnectionAttachment) connection.getAttachment();
        if (ca == null && create) {
            ca = new ConnectionAttachment();
            connection.setAttachment(ca);
        }
        return ca;
    }

    /**
     * The default messenger is created once and reused, so its line reader serves every later
     * receive on this connection.
     */
    protected IRemoteControlMessenger getConnectionMessenger(IConnection connection) {
        ConnectionAttachment ca = getConnectionAttachment(connection, true);
        if (ca.messenger == null) {
            ca.messenger = new DefaultMessenger(connection);
        }
        return ca.messenger;
    }

    /**
     * Sets the secure flag as given together with the messenger; the client uses that flag to
     * choose the idle pool.
     */
    protected void setConnectionMessenger(IConnection connection, IRemoteControlMessenger messenger, boolean secure) {
        ConnectionAttachment ca = getConnectionAttachment(connection, true);
        ca.messenger = messenger;
        ca.secure = secure;
    }

    protected boolean isSecure(IConnection connection) {
        ConnectionAttachment ca = getConnectionAttachment(connection, false);
        return ca != null ? ca.secure : false;
    }

    protected IRemoteControlSecureMode.IAttachmentHolder getAttachmentHolder(IConnection connection) {
        return getConnectionAttachment(connection, true);
    }

    protected void markKeepAlive(IConnection connection) {
        // get connection attachment and mark as keepalive
        getConnectionAttachment(connection, true).keepalive = true;
    }

    protected boolean isKeepAlive(IConnection connection) {
        ConnectionAttachment ca = getConnectionAttachment(connection, false);
        return ca != null ? ca.keepalive : false;
    }

    /**
     * Separates an optional leading privilege secret from the command on the receiving side.
     */
    private static final String CMD_PRIVILEGED_INFIX = "-privileged-";

    /**
     * Writes the command, then each argument as a space plus its serialized form, then a newline.
     * Example: command stop with arguments a b and x gives stop "a b" x and a newline.
     */
    protected void sendRequest(IConnection connection, String cmd, String... args) throws IOException {
        // write request line to connection
        IRemoteControlMessenger messenger = getConnectionMessenger(connection);
        messenger.beginMessage();
        messenger.writeToMessage(cmd);
        if (args.length > 0) {
            for (String arg : args) {
                messenger.writeToMessage(" ");
                String serialized = RemoteControlArgumentSerializer.serialize(arg);
                messenger.writeToMessage(serialized);
            }
        }
        messenger.writeToMessage("\n");
        messenger.sendMessage();
    }

    /**
     * The serialized value has no final newline, so it is added here; a multi-line reply thus ends
     * with its delimiter line and this newline.
     */
    protected void sendReply(IConnection connection, IRemoteControlReturnValue returnValue) throws IOException {
        // write reply to connection
        IRemoteControlMessenger messenger = getConnectionMessenger(connection);
        messenger.beginMessage();
        String serialized = RemoteControlReturnValueSerializer.serialize(returnValue);
        messenger.writeToMessage(serialized);
        messenger.writeToMessage("\n");
        messenger.sendMessage();
    }

    /**
     * Reads one line and trims it; everything before the first occurrence of -privileged- becomes
     * the privilege secret. Example: s-privileged-stop now gives secret s and command line stop
     * now. Without the infix the secret is null.
     */
    protected IRequest receiveRequest(IConnection connection) throws IOException {
        IRemoteControlMessenger messenger = getConnectionMessenger(connection);
        String line = messenger.receiveMessage().readLine().trim();
        String privilegeSecret = null;
        int i = line.indexOf(CMD_PRIVILEGED_INFIX);
        if (i >= 0) {
            privilegeSecret = line.substring(0, i);
            line = line.substring(i + CMD_PRIVILEGED_INFIX.length());
        }
        final String finalLine = line;
        final String finalPrivilegeSecret = privilegeSecret;
        return new IRequest() {
            private boolean parsed = false;

            private String cmdName;

            private String[] args;

            // Runs once, on first use of the name or the arguments. The first token, lower-cased,
            // is the command name and the remaining tokens are the arguments; an empty line gives
            // an empty name and no arguments.
            private void parse() {
                if (parsed) {
                    return;
                }
                cmdName = finalLine;
                args = new String[0];
                String[] deserArgs = RemoteControlArgumentSerializer.deserialize(finalLine);
                if (deserArgs.length > 0) {
                    cmdName = deserArgs[0].toLowerCase();
                    if (deserArgs.length > 1) {
                        args = new String[deserArgs.length - 1];
                        System.arraycopy(deserArgs, 1, args, 0, deserArgs.length - 1);
                    }
                }
            }

            @Override
            public String getCommandName() {
                parse();
                return cmdName;
            }

            @Override
            public String getCommandLine() {
                return finalLine;
            }

            @Override
            public String[] getArguments() {
                parse();
                return args;
            }

            @Override
            public String getPrivilegeSecret() {
                return finalPrivilegeSecret;
            }
        };
    }

    /**
     * Uses the connection's current messenger, so after a secure handshake the reply is read
     * through the secure messenger's line reader.
     */
    protected IRemoteControlReturnValue receiveReply(IConnection connection) throws IOException {
        IRemoteControlMessenger messenger = getConnectionMessenger(connection);
        return RemoteControlReturnValueSerializer.deserialize(messenger.receiveMessage());
    }
}
