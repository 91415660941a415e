package com.cydevia.core.util.remote;

import java.io.IOException;

import org.xsocket.connection.IConnection;

/**
 * Secure mode implementation allows server and client to perform handshake
 * so that it can be known each other and once mutually authenticated,
 * to subsequently securely communicate using encrypted messages.
 *
 */
public interface IRemoteControlSecureMode {

    /**
     * Store server-specific/client-specific transient data on a connection so
     * the server/client can remember across the connection.
     *
     */
    public interface IAttachmentHolder {

        /**
         * Set given attachment object so that it can be recovered when
         * the same holder is passed in again.
         *
         * @param attachment
         */
        void setAttachment(Object attachment);

        /**
         * Retrieve the attachment previously passed into setAttachment.
         *
         * @return attachment or null
         */
        Object getAttachment();

    }

    public interface IHandshakeData {

        /**
         * Return whether the handshake failed.
         */
        boolean isError();

        /**
         * Get serialized data resulting from handshake process which should
         * be processed by the server/client. Null if it is error.
         */
        String getData();

    }

    /**
     * Prepare data so that a client can do handshake on the client-side.
     *
     * @param attachmentHolder stores object in the holder which can be fetched
     *        at later moments when calling the methods of this interface but
     *        typically a connection-specific object, an attachment in xSocket
     *        lingo (cannot be null)
     */
    IHandshakeData clientHandshakePhase1(IAttachmentHolder attachmentHolder) throws IOException;

    /**
     * Handle the case that the server received handshake request
     * for creating a secure communication channel.
     *
     * @param attachmentHolder stores object in the holder which can be fetched
     *        at later moments when calling the methods of this interface but
     *        typically a connection-specific object, an attachment in xSocket
     *        lingo (cannot be null)
     * @param request handshake data provided from the client
     */
    IHandshakeData serverHandshakePhase2(IAttachmentHolder attachmentHolder,
            String request) throws IOException;

    /**
     * Handle response from the server to client's handshake request
     * for creating a secure communication channel.
     *
     * @param attachmentHolder stores object in the holder which can be fetched
     *        at later moments when calling the methods of this interface but
     *        typically a connection-specific object, an attachment in xSocket
     *        lingo (cannot be null)
     * @param response data provided from the server
     */
    IHandshakeData clientHandshakePhase3(IAttachmentHolder attachmentHolder,
            String response) throws IOException;

    /**
     * Get secure messenger which encrypts sent messages and validates
     * the sequence numbers of received ones.
     *
     * @param attachmentHolder stores object in the holder which can be fetched
     *        at later moments when calling the methods of this interface but
     *        typically a connection-specific object, an attachment in xSocket
     *        lingo (cannot be null)
     */
    IRemoteControlMessenger getSecureMessenger(IAttachmentHolder attachmentHolder,
            IConnection connection);

}
