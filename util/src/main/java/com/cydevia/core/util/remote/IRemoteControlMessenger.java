package com.cydevia.core.util.remote;

import java.io.IOException;

/**
 * Abstraction of reading/writing of string-based message of any length
 * composed by many strings.
 *
 */
public interface IRemoteControlMessenger {

    /**
     * Initiate writing of a new message.
     */
    void beginMessage() throws IOException;

    /**
     * Add string to a message. It will be interpreted as following lines.
     *
     * @param str
     * @throws IOException
     */
    void writeToMessage(String str) throws IOException;

    /**
     * Send current message.
     *
     * @throws IOException
     */
    void sendMessage() throws IOException;

    /**
     * Receive a message and return an interface to read lines (strings).
     *
     * @return reader of lines of this message
     * @throws IOException
     */
    ILineReader receiveMessage() throws IOException;

    public interface ILineReader {
        /**
         * Read line or return null if there aren't any more lines. Blocks.
         *
         * @return line without newline characters
         * @throws IOException
         */
        String readLine() throws IOException;

        /**
         * Read line or return null if there is null entered explicitly.
         * Returns <code>(String)null</code>. Blocks.
         *
         * @return line without newline characters
         * @throws IOException
         */
        String readLineWithNull() throws IOException;
    }

}
