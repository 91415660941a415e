/*
 * Tests the socket remote-control server and clients over the loopback address. It covers pooled
 * connections, case-insensitive command lookup, multi-line replies, the command-line client run in
 * a child JVM, the AES secure mode, and the raw text protocol. Each command appends its name and
 * arguments to the shared calls list, and tests compare that list to see exactly what reached the
 * server. Servers and clients register their dispose methods in cleanup, which tearDown runs
 * before clearing com.cydevia.home.
 */
package com.cydevia.core.util.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.core.util.SHA1;
import com.cydevia.core.util.remote.client.secure.RemoteControlSecureMode;
import com.cydevia.core.util.remote.client.secure.SocketRemoteControlClient;
import com.cydevia.core.util.remote.server.IRemoteControlCommand;
import com.cydevia.core.util.remote.server.IRemoteControlSecureCommand;
import com.cydevia.core.util.remote.server.SocketRemoteControlServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteControlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final InetAddress localhost = InetAddress.getLoopbackAddress();
    /**
     * Synchronized because server threads append to it while the test thread reads it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Clients are inserted at the front and servers appended at the end, so every client is
     * disposed before the server it talks to.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    @After
    public void tearDown() {
        for (Runnable runnable : cleanup) {
            runnable.run();
        }
        System.clearProperty("com.cydevia.home");
    }

    private static IRemoteControlReturnValue reply(boolean error, String message) {
        return new IRemoteControlReturnValue() {
            @Override
            public boolean isError() {
                return error;
            }

            @Override
            public String getMessage() {
                return message;
            }
        };
    }

    /**
     * An inner class rather than a static one, so execute can record into the test's calls list.
     */
    private class Command implements IRemoteControlCommand {
        final String name;
        final String reply;

        Command(String name, String reply) {
            this.name = name;
            this.reply = reply;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IRemoteControlReturnValue execute(String... args) {
            // For example, Echo called with "a b", "\"q\"" and "" records Echo[a b, "q", ].
            calls.add(name + Arrays.toString(args));
            return reply(false, reply);
        }

        @Override
        public boolean isLoggable() {
            return false;
        }
    }

    /**
     * Adds the privileged flag that the server checks before running a secure command.
     */
    private class SecureCommand extends Command implements IRemoteControlSecureCommand {
        final boolean privileged;

        SecureCommand(String name, String reply, boolean privileged) {
            super(name, reply);
            this.privileged = privileged;
        }

        @Override
        public boolean isPrivileged() {
            return privileged;
        }
    }

    /**
     * Binds a ServerSocket to port 0 to obtain a free port, closes it, and then starts the real
     * server on that port. The server's dispose is queued for tearDown.
     */
    private int serve(IRemoteControlSecureMode secureMode, IRemoteControlCommand... commands) throws IOException {
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SocketRemoteControlServer server = new SocketRemoteControlServer(port, localhost, Arrays.asList(commands), true, false, secureMode);
        cleanup.add(server::dispose);
        return port;
    }

    private SocketRemoteControlClient client(int port, boolean keepAlive, IRemoteControlSecureMode secureMode) {
        SocketRemoteControlClient client = new SocketRemoteControlClient(port, localhost, keepAlive, secureMode, null);
        cleanup.add(0, client::dispose);
        return client;
    }

    @Test
    public void pooledClientGetsOneAndMultiLineReplies() throws Exception {
        // The commands are registered as "Echo" and "multi", but the client sends "ECHO" and
        // "echo", and calls still records "Echo". So the server's name lookup ignores case.
        int port = serve(null, new Command("Echo", "one line"), new Command("multi", "first\n\n  third"));
        SocketRemoteControlClient client = client(port, true, null);

        // Arguments containing a space, quotes, or nothing at all each arrive as exactly one
        // argument.
        IRemoteControlReturnValue value = client.executeCommand("ECHO", true, false, false, "a b", "\"q\"", "");
        assertFalse(value.isError());
        assertEquals("one line", value.getMessage());
        // multi-line messages travel between UUID lines; each line keeps its spaces
        assertEquals("first\n\n  third", client.executeCommand("multi", true, false, false).getMessage());
        // With the first flag false the client returns null instead of a reply, yet the command
        // still runs, as Echo[later] in calls shows.
        assertNull(client.executeCommand("echo", false, false, false, "later"));
        assertEquals("one line", client.executeCommand("echo", true, false, false).getMessage());

        // An unknown name produces an error reply and never reaches any command, so it is absent
        // from calls.
        value = client.executeCommand("nothing", true, false, true);
        assertTrue(value.isError());
        assertEquals("Unknown command", value.getMessage());
        assertEquals("[Echo[a b, \"q\", ], multi[], Echo[later], Echo[]]", calls.toString());
    }

    @Test
    public void commandLineSignsPrivilegedCommandsWithThePrivilegeFile() throws Exception {
        // The privilege file lives under home/configuration. The home property is set before the
        // server is created and is cleared in tearDown.
        File home = tmp.newFolder("home");
        File privilegeFile = new File(home, "configuration/cydevia.properties");
        privilegeFile.getParentFile().mkdirs();
        Files.write(privilegeFile.toPath(), "controlPort=1\n".getBytes());
        System.setProperty("com.cydevia.home", home.getPath());
        int port = serve(null, new SecureCommand("stop", "Stopping\nnow", true), new SecureCommand("secret", "x", false));

        // The child's arguments are the port, "true", the command name, "false", the privilege
        // file, and then the command's arguments. The expected output is the exit code followed by
        // the reply lines, and "STOP" again matches "stop" regardless of case.
        assertEquals("0\nStopping\nnow\n", commandLine(String.valueOf(port), "true", "STOP", "false", privilegeFile.getPath(), "arg"));
        assertEquals("[stop[arg]]", calls.toString());
        // a privileged command without the file, and a secure one that is not privileged, are refused
        assertEquals("1\nERROR\nInsecure invocation\n", commandLine(String.valueOf(port), "true", "stop", "false"));
        assertEquals("1\nERROR\nInsecure invocation\n", commandLine(String.valueOf(port), "true", "secret", "false", privilegeFile.getPath()));
        // The SHA-1 of empty input is 160 bits, so the checksum is 40 lowercase hex digits.
        assertEquals(40, SHA1.checksum(new byte[0]).length());
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", SHA1.checksum(new byte[0]));
    }

    /**
     * Runs the command-line client in a child JVM; returns its exit code and output.
     */
    private static String commandLine(String... args) throws Exception {
        // Runs the client class's main with "localhost" as its first argument, on the same class
        // path as this JVM.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), com.cydevia.core.util.remote.client.SocketRemoteControlClient.class.getName(), "localhost"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        try {
            // stdout is read to its end before stderr. Both reads return once the child exits and
            // closes its streams.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            // leaves out what log4j prints
            return process.exitValue() + "\n" + (errors + output).replaceAll("(?m)^(log4j:|\\d+ \\[).*\n", "");
        } finally {
            // Kills the child even if the wait timed out or an assertion failed, so no stray JVM
            // outlives the test.
            process.destroyForcibly();
        }
    }

    @Test
    public void secureModeNeedsTheSharedKey() throws Exception {
        // A 16-byte key gives AES-128. The server accepts instance id 7 only, and the first client
        // uses id 7 with the same key.
        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
        int port = serve(new RemoteControlSecureMode(Collections.singleton(7), key), new SecureCommand("secret", "encrypted reply", false));

        SocketRemoteControlClient client = client(port, true, new RemoteControlSecureMode(7, key));
        // With the third flag true the call goes through the secure mode, and the reply comes back
        // decrypted.
        assertEquals("encrypted reply", client.executeCommand("secret", true, true, false, "x").getMessage());
        assertEquals("encrypted reply", client.executeCommand("secret", true, true, false).getMessage());
        assertEquals("[secret[x], secret[]]", calls.toString());

        // a plain connection may not run the secure command
        assertEquals("Insecure invocation", client.executeCommand("secret", true, false, false).getMessage());

        SecretKeySpec wrongKey = new SecretKeySpec("fedcba9876543210".getBytes(), "AES");
        // A client with the wrong key may either get an error reply or an IOException; the test
        // accepts both.
        SocketRemoteControlClient intruder = client(port, true, new RemoteControlSecureMode(7, wrongKey));
        try {
            IRemoteControlReturnValue value = intruder.executeCommand("secret", true, true, false);
            assertTrue(value.isError());
        } catch (IOException refused) {
            // the server drops the handshake it cannot decrypt
        }
        // an unknown instance id is refused as well, and the command is not sent in plain text
        SocketRemoteControlClient stranger = client(port, true, new RemoteControlSecureMode(8, key));
        try {
            // Instance id 8 is not in the server's set, so the handshake itself must fail with the
            // given message.
            stranger.executeCommand("secret", true, true, false);
            fail();
        } catch (IOException refused) {
            assertEquals("Secure handshake failed", refused.getMessage());
        }
        // Only the two calls from the correctly keyed client ran. The plain call, the wrong key
        // and the unknown id added nothing.
        assertEquals(2, calls.size());
    }

    @Test
    public void closeGetsNoReplyAndTheConnectionEnds() throws Exception {
        int port = serve(null, new Command("echo", "e"));
        // Speaks the raw line protocol directly. The five-second read timeout makes a server that
        // never closes the connection fail the test instead of hanging it.
        try (java.net.Socket socket = new java.net.Socket(localhost, port)) {
            socket.setSoTimeout(5000);
            java.io.OutputStream out = socket.getOutputStream();
            out.write("keepalive\necho 1 \"2 3\"\nclose\n".getBytes());
            out.flush();
            String replies = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // keepalive is answered with "+200 OK" and echo with its reply. close gets no answer,
            // and the server ends the connection, which lets readAllBytes return.
            assertEquals("+200 OK\n+200 e\n", replies);
        }
        // The quoted "2 3" on the command line arrives as one argument.
        assertEquals("[echo[1, 2 3]]", calls.toString());
    }
}
