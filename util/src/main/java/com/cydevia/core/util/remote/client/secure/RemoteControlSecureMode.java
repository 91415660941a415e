/*
 * Provides an encrypted, sequence-checked channel over an xSocket connection, using one shared AES
 * key. Per-connection state (own and peer sequence numbers plus an encryption and a decryption
 * cipher) lives in an Attachment kept in the caller's holder and created lazily on first use. The
 * handshake must run in order: the client's phase 1 builds a request, the server's phase 2
 * validates it and answers, and the client's phase 3 validates that answer. After that, Messenger
 * sends each message as a length-prefixed encrypted triplet of two sequence numbers and text.
 * Every received triplet must carry the number the receiver expects.
 */
package com.cydevia.core.util.remote.client.secure;

import com.cydevia.core.util.Base64;
import com.cydevia.core.util.remote.IRemoteControlMessenger;
import com.cydevia.core.util.remote.IRemoteControlSecureMode;
import com.cydevia.core.util.remote.internal.RemoteControlReturnValueSerializer;

import java.io.Flushable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;
import org.xsocket.IDataSink;
import org.xsocket.IDataSource;
import org.xsocket.connection.IConnection;

public class RemoteControlSecureMode implements IRemoteControlSecureMode {

    @SuppressWarnings("unused")
    private static final Logger log = Logger.getLogger(RemoteControlSecureMode.class);

    /**
     * On the client this id seeds the peer sequence, so the first request carries instanceId + 1;
     * the server variant uses 0 and checks against validInstanceIds instead.
     */
    private final int instanceId;

    private final Set<Integer> validInstanceIds;

    public RemoteControlSecureMode(int instanceId, Key key) {
        this.instanceId = instanceId;
        this.validInstanceIds = null;
        this.key = key;
    }

    /**
     * This constructor is used on the server-side that does not know client's
     * instance id (seq) in advance and thus it knows only a set of valid
     * candidates.
     *
     * @param validInstanceIds
     * @param key
     */
    public RemoteControlSecureMode(Set<Integer> validInstanceIds, Key key) {
        this.instanceId = 0;
        this.validInstanceIds = validInstanceIds;
        this.key = key;
    }

    /**
     * One generator serves every connection handled by this instance, and each new own sequence
     * number is a random int from it.
     */
    private final Random random = getRandom();

    private final Key key;

    private static final String CIPHER = "AES";

    private static final String ENCODING = "UTF-8";

    private static final String HANDSHAKE_DATA = "+200 OK";

    private static Random getRandom() {
        try {
            return SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * thisSeq is the number this side last issued and expects back incremented; it stays null
     * until this side first generates or validates one. otherSeq is the peer's last number, which
     * is sent back plus one.
     */
    private static final class Attachment {
        public Integer thisSeq;
        public int otherSeq;
        public Cipher encryptionCipher;
        public Cipher decryptionCipher;
    }

    /**
     * With create false, returns null when nothing is stored yet. With create true, it builds the
     * state once, starting otherSeq at instanceId and initialising both ciphers with the shared
     * key, then stores it so later calls reuse it.
     */
    private Attachment getAttachment(IAttachmentHolder attachmentHolder, boolean create) {
        Attachment attachment = (Attachment) attachmentHolder.getAttachment();
        if (attachment == null && create) {
            attachment = new Attachment();
            attachment.otherSeq = this.instanceId;
            try {
                attachment.encryptionCipher = Cipher.getInstance(CIPHER);
                attachment.encryptionCipher.init(Cipher.ENCRYPT_MODE, this.key);
                attachment.decryptionCipher = Cipher.getInstance(CIPHER);
                attachment.decryptionCipher.init(Cipher.DECRYPT_MODE, this.key);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
            attachmentHolder.setAttachment(attachment);
        }
        return attachment;
    }

    private int generateNextSeqNumber() {
        return random.nextInt();
    }

    int generateNewThisSeq(IAttachmentHolder attachmentHolder) {
        Attachment attachment = getAttachment(attachmentHolder, true);
        attachment.thisSeq = generateNextSeqNumber();
        return attachment.thisSeq;
    }

    /**
     * Accepts a triplet whose first number is own thisSeq + 1; before any own number exists, only
     * the server variant can accept, and only when the number minus one is a valid instance id. On
     * success own thisSeq is replaced by a fresh random value and the peer's number is stored; int
     * arithmetic wraps the same way on both sides.
     */
    boolean setAndValidateThisSeq(IAttachmentHolder attachmentHolder, int receivedThisSeq, int receivedOtherSeq) {
        Attachment attachment = getAttachment(attachmentHolder, false);
        boolean valid = false;
        if (attachment == null || attachment.thisSeq == null) {
            if (this.validInstanceIds == null) {
                return false; // no own seq number yet and no candidates to check against
            } else {
                // the first received seq must follow one of the valid instance ids
                boolean found = this.validInstanceIds.contains(receivedThisSeq - 1);
                if (!found) {
                    return false;
                }
                valid = true;
            }
        }
        if (attachment == null) {
            attachment = getAttachment(attachmentHolder, true);
        }
        // Example: with own thisSeq 41, only 42 passes.
        if (!valid && attachment.thisSeq + 1 != receivedThisSeq) {
            return false;
        }
        attachment.thisSeq = generateNextSeqNumber();
        attachment.otherSeq = receivedOtherSeq;
        return true;
    }

    /**
     * Example: after the peer's number 99 was stored, this returns 100 for the next outgoing
     * triplet.
     */
    int getSendableOtherSeq(IAttachmentHolder attachmentHolder) {
        Attachment attachment = getAttachment(attachmentHolder, true);
        return attachment.otherSeq + 1;
    }

    private static final class Triplet {
        public int thisSeq;
        public int otherSeq;
        public String data;
    }

    /**
     * Layout: 4-byte otherSeq, 4-byte thisSeq, both big-endian, then the UTF-8 text. The reader
     * takes the first int as thisSeq, so the number sent for the peer lands in the receiver's own
     * slot.
     */
    private byte[] serializeTriplet(Triplet triplet) throws UnsupportedEncodingException {
        byte[] data = triplet.data.getBytes(ENCODING);
        ByteBuffer buf = ByteBuffer.allocate(8 + data.length);
        buf.putInt(triplet.otherSeq);
        buf.putInt(triplet.thisSeq);
        buf.put(data);
        return buf.array();
    }

    private byte[] encodeBytes(IAttachmentHolder attachmentHolder,
            byte[] data) throws GeneralSecurityException {
        Attachment attachment = getAttachment(attachmentHolder, true);
        // doFinal returns the cipher to its initialised state, so the same cipher serves each
        // message on the connection in turn.
        return attachment.encryptionCipher.doFinal(data);
    }

    private byte[] encodeTriplet(IAttachmentHolder attachmentHolder,
            Triplet triplet) throws IOException {
        try {
            return encodeBytes(attachmentHolder,
                    serializeTriplet(triplet));
        } catch (GeneralSecurityException e) {
            // Cipher failures, such as data encrypted with another key, reach callers as
            // IOException with the cause kept.
            throw (IOException) new IOException().initCause(e);
        }
    }

    private byte[] decodeBytes(IAttachmentHolder attachmentHolder,
            byte[] encoded) throws GeneralSecurityException {
        Attachment attachment = getAttachment(attachmentHolder, true);
        return attachment.decryptionCipher.doFinal(encoded);
    }

    private Triplet deserializeTriplet(byte[] data) throws UnsupportedEncodingException {
        Triplet triplet = new Triplet();
        ByteBuffer buf = ByteBuffer.wrap(data);
        triplet.thisSeq = buf.getInt();
        triplet.otherSeq = buf.getInt();
        // The text is every byte after the two ints.
        triplet.data = new String(data, buf.position(), buf.remaining(), ENCODING);
        return triplet;
    }

    private Triplet decodeTriplet(IAttachmentHolder attachmentHolder,
            byte[] encoded) throws IOException {
        try {
            return deserializeTriplet(decodeBytes(attachmentHolder,
                    encoded));
        } catch (GeneralSecurityException e) {
            throw (IOException) new IOException().initCause(e);
        }
    }

    private Triplet generateNewTriplet(IAttachmentHolder attachmentHolder,
            String data) {
        Triplet triplet = new Triplet();
        // generateNewThisSeq creates the attachment if missing, so on a fresh client connection
        // the otherSeq read next starts from instanceId.
        triplet.thisSeq = generateNewThisSeq(attachmentHolder);
        triplet.otherSeq = getSendableOtherSeq(attachmentHolder);
        triplet.data = data;
        return triplet;
    }

    @Override
    public IHandshakeData clientHandshakePhase1(IAttachmentHolder attachmentHolder) throws IOException {
        // Example: a client with instanceId 7 sends 8 in the peer slot plus a random own number r,
        // with the text "secure"; this phase never reports an error.
        Triplet triplet = generateNewTriplet(attachmentHolder,
                "secure");
        byte[] encoded = encodeTriplet(attachmentHolder,
                triplet);
        final String encodedBase64 = Base64.encodeBytes(encoded);
        return new IHandshakeData() {

            @Override
            public boolean isError() {
                return false;
            }

            @Override
            public String getData() {
                return encodedBase64;
            }
        };
    }

    @Override
    public IHandshakeData serverHandshakePhase2(IAttachmentHolder attachmentHolder,
            String request) throws IOException {
        byte[] encoded = Base64.decode(request);
        // Decryption failures surface as IOException rather than as an error result.
        Triplet triplet = decodeTriplet(attachmentHolder,
                encoded);
        // Example: it receives 8 and r; with 7 among the valid ids, 8 - 1 is found, the attachment
        // is created and r is stored. The text must equal "secure", ignoring case and surrounding
        // whitespace.
        boolean valid = setAndValidateThisSeq(attachmentHolder, triplet.thisSeq, triplet.otherSeq)
                && "secure".equalsIgnoreCase(triplet.data.trim());
        if (!valid) {
            return new IHandshakeData() {
                @Override
                public boolean isError() {
                    return true;
                }

                @Override
                public String getData() {
                    return null;
                }
            };
        }
        // The reply carries r + 1 and a fresh server number s, with the "+200 OK" text.
        triplet = generateNewTriplet(attachmentHolder,
                HANDSHAKE_DATA);
        encoded = encodeTriplet(attachmentHolder,
                triplet);
        final String encodedBase64 = Base64.encodeBytes(encoded);
        return new IHandshakeData() {
            @Override
            public boolean isError() {
                return false;
            }

            @Override
            public String getData() {
                return encodedBase64;
            }
        };
    }

    @Override
    public IHandshakeData clientHandshakePhase3(IAttachmentHolder attachmentHolder,
            String reply) throws IOException {
        byte[] encoded = Base64.decode(reply);
        Triplet triplet = decodeTriplet(attachmentHolder,
                encoded);
        // The client expects r + 1, derived from its phase-1 number r, plus the "+200 OK" text,
        // and on success stores s so that its next message carries s + 1. Unlike a decryption
        // failure, a mismatch here is reported through isError.
        final boolean valid = setAndValidateThisSeq(attachmentHolder, triplet.thisSeq, triplet.otherSeq)
                && HANDSHAKE_DATA.equalsIgnoreCase(triplet.data.trim());
        return new IHandshakeData() {
            @Override
            public boolean isError() {
                return !valid;
            }

            @Override
            public String getData() {
                return null;
            }
        };
    }

    /**
     * Bound to one holder and connection; beginMessage must precede writeToMessage and sendMessage
     * because the buffer starts as null. The connection must also be an IDataSource, IDataSink and
     * Flushable for the casts below.
     */
    private final class Messenger implements IRemoteControlMessenger {

        private final IAttachmentHolder attachmentHolder;

        private final IConnection connection;

        private StringBuilder currentMessageData;

        /**
         * @param attachmentHolder stores object in the holder which can be fetched
         *        at later moments when calling the methods of this interface but
         *        typically a connection-specific object, an attachment in xSocket
         *        lingo (cannot be null)
         */
        public Messenger(IAttachmentHolder attachmentHolder, IConnection connection) {
            this.attachmentHolder = attachmentHolder;
            this.connection = connection;
        }

        public void beginMessage() throws IOException {
            this.currentMessageData = new StringBuilder();
        }

        public ILineReader receiveMessage() throws IOException {
            // A frame is a 4-byte length followed by that many encrypted bytes, matching
            // sendMessage.
            int length = ((IDataSource) this.connection).readInt();
            byte[] data = ((IDataSource) this.connection).readBytesByLength(length);
            Triplet triplet = decodeTriplet(this.attachmentHolder, data);
            boolean valid = setAndValidateThisSeq(this.attachmentHolder, triplet.thisSeq, triplet.otherSeq);
            // A sequence mismatch closes the connection before throwing, so nothing further is
            // read from it.
            if (!valid) {
                this.connection.close();
                throw new IOException("Protocol error");
            }
            return RemoteControlReturnValueSerializer.getStringLineReader(triplet.data);
        }

        public void sendMessage() throws IOException {
            // Each send draws a new own number; the buffer is not reset here, and beginMessage
            // starts the next message.
            Triplet triplet = generateNewTriplet(this.attachmentHolder, this.currentMessageData.toString());
            byte[] data = encodeTriplet(this.attachmentHolder, triplet);
            ((IDataSink) this.connection).write(data.length);
            ((IDataSink) this.connection).write(data);
            ((Flushable) this.connection).flush();
        }

        public void writeToMessage(String str) throws IOException {
            // Strings are appended as given, with no separator added.
            this.currentMessageData.append(str);
        }

    }

    @Override
    public IRemoteControlMessenger getSecureMessenger(IAttachmentHolder attachmentHolder,
            IConnection connection) {
        // A new Messenger is made on each call, but the sequence state lives in the holder, so
        // messengers sharing a holder share it.
        return new Messenger(attachmentHolder, connection);
    }

}
