/*
 * Encodes a return value as a status line and decodes it back, and supplies line readers over an
 * xSocket data source, a BufferedReader or a string. A single-line message is written as a plus
 * sign, the code, a space and the message. A message containing newlines gets code 201 or 501 and
 * is wrapped between lines holding a fresh UUID delimiter. deserialize reads lines until it has a
 * status, taking null from readLineWithNull as end of input.
 */
package com.cydevia.core.util.remote.internal;

import com.cydevia.core.util.UUID;
import com.cydevia.core.util.remote.IRemoteControlMessenger;
import com.cydevia.core.util.remote.IRemoteControlReturnValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.channels.ClosedChannelException;

import org.xsocket.IDataSource;

public class RemoteControlReturnValueSerializer {
    private RemoteControlReturnValueSerializer() {
    }

    public static String serialize(IRemoteControlReturnValue value) {
        int code = value.isError() ? 500 : 200;
        String msg = value.getMessage();
        // A missing message is replaced by Error or OK so the status line always carries text
        // after the code.
        if (msg == null) {
            msg = value.isError() ? "Error" : "OK";
        }
        // deal with newline
        if (msg.indexOf('\n') >= 0) {
            // Example: an error whose message is the lines a and b becomes +501 D, then a, then b,
            // then D, where D is a fresh UUID; no newline follows the closing delimiter here,
            // sendReply adds it.
            code += 1;
            String delim = UUID.nextUUID();
            msg = new StringBuilder().append(delim).append("\n").append(msg).append("\n").append(delim).toString();
        }
        StringBuilder ret = new StringBuilder();
        ret.append('+').append(code).append(' ').append(msg);
        return ret.toString();
    }

    /**
     * readLine passes xSocket exceptions through; readLineWithNull turns a buffer underflow or a
     * closed channel into null, which deserialize treats as end of input.
     */
    public static IRemoteControlMessenger.ILineReader getDataSourceLineReader(final IDataSource source) {
        return new IRemoteControlMessenger.ILineReader() {
            @Override
            public String readLine() throws IOException {
                // Only a trailing \r is removed, so the lines of a multi-line message keep their
                // spaces.
                String line = source.readStringByDelimiter("\n");
                return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            }

            @Override
            public String readLineWithNull() throws IOException {
                try {
                    return readLine();
                } catch (BufferUnderflowException e) {
                    return null;
                } catch (ClosedChannelException e) {
                    // connection closed
                    return null;
                }
            }
        };
    }

    /**
     * readLine reports end of stream as an IOException, readLineWithNull as null.
     */
    public static IRemoteControlMessenger.ILineReader getBufferedReaderLineReader(final BufferedReader reader) {
        return new IRemoteControlMessenger.ILineReader() {
            @Override
            public String readLine() throws IOException {
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException("No more input");
                }
                return line;
            }

            @Override
            public String readLineWithNull() throws IOException {
                return reader.readLine();
            }
        };
    }

    /**
     * Splits on newline only; text without a final newline still yields its last line, and a final
     * newline adds no empty line. Example: a, newline, b gives a, then b, then null. pos belongs
     * to the reader, so each reader is single-pass.
     */
    public static IRemoteControlMessenger.ILineReader getStringLineReader(final String text) {
        return new IRemoteControlMessenger.ILineReader() {
            private int pos = 0;

            @Override
            public String readLineWithNull() throws IOException {
                if (pos >= text.length()) {
                    return null;
                }
                int i = text.indexOf('\n', pos);
                if (i < 0) {
                    i = text.length();
                }
                String ret = text.substring(pos, i);
                pos = i + 1;
                return ret;
            }

            @Override
            public String readLine() throws IOException {
                String line = readLineWithNull();
                if (line == null) {
                    throw new IOException("No more input");
                }
                return line;
            }
        };
    }

    public static IRemoteControlReturnValue deserialize(IDataSource source) throws IOException {
        return deserialize(getDataSourceLineReader(source));
    }

    public static IRemoteControlReturnValue deserialize(BufferedReader reader) throws IOException {
        return deserialize(getBufferedReaderLineReader(reader));
    }

    /**
     * Lines that come before a status line and do not start with a plus sign are skipped. Codes of
     * 500 and up mark an error. If input ends before a status line, the result is a non-error
     * carrying whatever message was collected.
     */
    public static IRemoteControlReturnValue deserialize(IRemoteControlMessenger.ILineReader reader) throws IOException {
        boolean error = false;
        StringBuilder msg = new StringBuilder();
        String line;
        boolean content = false;
        String delim = null;
        while ((line = reader.readLineWithNull()) != null) {
            if (delim != null) {
                if (line.equals(delim)) {
                    // found end delim
                    break;
                }
                if (content) {
                    msg.append('\n');
                }
                msg.append(line);
                content = true;
            } else if (line.startsWith("+")) {
                // Splits at the first run of spaces, so +200 OK gives +200 and OK; a non-numeric
                // code throws NumberFormatException.
                String[] comps = line.split(" +", 2);
                if (comps.length > 0) {
                    int code = Integer.parseInt(comps[0].substring(1));
                    if (code >= 500) {
                        error = true;
                    }
                    // A code that is a multiple of 100, or a status line without text, ends the
                    // read; any other code makes its text the delimiter, and the following lines,
                    // joined by newlines, form the message up to the delimiter line.
                    if (code % 100 == 0 || comps.length < 2) {
                        // found status
                        if (comps.length > 1) {
                            msg.append(comps[1]);
                        }
                        break;
                    }
                    delim = comps[1];
                }
            }
        }

        final boolean finalError = error;
        // An empty message is reported as null rather than an empty string.
        final String finalMessage = msg.length() > 0 ? msg.toString() : null;
        return new IRemoteControlReturnValue() {
            @Override
            public boolean isError() {
                return finalError;
            }

            @Override
            public String getMessage() {
                return finalMessage;
            }
        };
    }

}
