package com.cydevia.core.boot;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A copy of the assembled install (the "home" that the build puts in target/home), started and
 * stopped in child JVMs as a user does.
 */
public class Install {

    public static final String JAVA = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();

    public final File home;
    public final int port;

    /**
     * Copies the install into dir and points its control port at a free loopback port, given to
     * cydevia.properties through a $[test.port] reference after the shipped properties.
     */
    public Install(File dir, String... extraProperties) throws IOException {
        home = dir;
        Path source = new File(System.getProperty("cydevia.home", "target/home")).toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = home.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(file("configuration/cydevia.properties").toPath(), StandardCharsets.ISO_8859_1));
        lines.addAll(Arrays.asList("test.port=" + port, "controlHostname=localhost", "controlPort=$[test.port]"));
        lines.addAll(Arrays.asList(extraProperties));
        Files.write(file("configuration/cydevia.properties").toPath(), lines, StandardCharsets.ISO_8859_1);
    }

    public File file(String path) {
        return new File(home, path);
    }

    /**
     * The README's start command, with the log in log and the status file at status.
     */
    public Process start(File workspace, File status, File log, String... vmArgs) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Dcom.cydevia.core.boot.status.location=" + status));
        command.addAll(Arrays.asList(vmArgs));
        command.addAll(Arrays.asList("-classpath", file("startup.jar").getPath(), "org.eclipse.core.launcher.Main", "-data", workspace.getPath(),
                "-application", "com.cydevia.core.boot.app", "-consoleLog"));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    public static void waitForStatus(Process process, File status, File log) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(status.isFile() && read(status).startsWith(StatusFile.STATUS_STARTED_OK))) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new AssertionError("Not started:\n" + read(log));
            }
            Thread.sleep(100);
        }
    }

    /**
     * The README's stop command: the command-line client on the util plug-in's jars. Returns what
     * it printed.
     */
    public String stop() throws Exception {
        String classPath = file("plugins/com.cydevia.core.util_1.0.0/*").getPath() + File.pathSeparator + file("plugins/log4j_1.2.17.jar").getPath();
        Process client = new ProcessBuilder(JAVA, "-cp", classPath, "com.cydevia.core.util.remote.client.SocketRemoteControlClient", "localhost",
                String.valueOf(port), "true", "shutdown").redirectErrorStream(true).start();
        String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        client.waitFor(30, TimeUnit.SECONDS);
        return output;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
