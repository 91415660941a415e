/*
 * Runs one remote control command from the command line. It parses host, port and optional flags
 * from the arguments and looks for a privilege file; when that file is readable, the command is
 * prefixed with the file's SHA1 checksum. The command is then sent through the secure-package
 * client, whose reply sets the exit code and is printed, and the client is disposed whether or not
 * the call throws. Logging setup and process exit happen only when the coordinator flag is false.
 */
package com.cydevia.core.util.remote.client;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.SHA1;
import com.cydevia.core.util.remote.IRemoteControlReturnValue;
import com.cydevia.core.util.remote.server.SocketRemoteControlServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.BasicConfigurator;
import org.jetbrains.annotations.Nullable;

/**
 * Command line launcher of the remote control client.
 *
 */
@SuppressWarnings("boxing")
public class SocketRemoteControlClient {

    public static void main(String[] args) throws Exception {
        // Arguments are read by position, so at least three are required; fewer throw an array
        // index exception.
        InetAddress addr = InetAddress.getByName(args[0]);
        int port = Integer.parseInt(args[1]);
        boolean waitForReply = false;
        boolean coordinator = true;
        String cmd;
        String[] cmdArgs;
        {
            // offset marks where the command arguments begin and grows by one for each optional
            // argument consumed; for host port wait cmd coord file a b it ends at 6, leaving a and
            // b as command arguments.
            int offset = 4;
            File privilegeFile = null;
            // With four or more arguments, the third is the wait flag and the fourth the command;
            // with exactly three, the third is the command and the defaults stay (no wait,
            // coordinator). A sixth argument is always taken as the privilege file, never as a
            // command argument.
            if (args.length > 3) {
                waitForReply = Boolean.parseBoolean(args[2]);
                cmd = args[3];
                if (args.length > 4) {
                    coordinator = Boolean.parseBoolean(args[4]);
                    if (args.length > 5) {
                        privilegeFile = new File(args[5]);
                        offset++;
                    }
                    offset++;
                }
            } else {
                cmd = args[2];
                offset = 3;
            }
            cmdArgs = new String[args.length - offset];
            System.arraycopy(args, offset, cmdArgs, 0, cmdArgs.length);
            // Console logging is configured only in non-coordinator use.
            if (!coordinator) {
                BasicConfigurator.configure();
            }
            // An explicit privilege file wins; otherwise the class path is searched, and a null or
            // unreadable result leaves the command unprivileged.
            if (privilegeFile == null) {
                privilegeFile = findPrivilegeFile();
            }
            String privilegeSecret = computePrivilegeSecret(privilegeFile);
            if (privilegeSecret != null) {
                cmd = privilegeSecret + "-privileged-" + cmd;
            }
        }

        com.cydevia.core.util.remote.client.secure.SocketRemoteControlClient client
                = new com.cydevia.core.util.remote.client.secure.SocketRemoteControlClient(port, addr, false, null, null);
        int exitCode = 0;
        try {
            IRemoteControlReturnValue returnValue = client.executeCommand(cmd, waitForReply, false, false, cmdArgs);
            // A null return value prints nothing and leaves the exit code at 0.
            if (returnValue != null) {
                if (returnValue.isError()) {
                    exitCode = 1;
                    System.err.println("ERROR");
                }
                if (returnValue.getMessage() != null) {
                    System.out.println(returnValue.getMessage());
                }
            }
        } finally {
            client.dispose();
        }
        // In coordinator mode main simply returns instead of ending the process.
        if (!coordinator) {
            System.exit(exitCode);
        }

    }

    @Nullable
    private static String computePrivilegeSecret(@Nullable File f) {
        if (f == null || !f.isFile() || !f.canRead()) {
            return null;
        }
        try {
            return SHA1.checksum(readFileToByteArray(f));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readFileToByteArray(File f) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        FileHelper.copyFileToStream(f, os);
        return os.toByteArray();
    }

    @Nullable
    private static File findPrivilegeFile() {
        String cp = System.getProperty("java.class.path");
        if (cp == null) {
            return null;
        }
        // look three directory levels above each class path entry
        for (String lib : cp.split(File.pathSeparator)) {
            // Example: the entry /opt/app/lib/ext/core.jar climbs to /opt/app; a short relative
            // entry such as core.jar has no parent and is skipped.
            File libFile = new File(lib);
            libFile = libFile.getParentFile();
            if (libFile != null) {
                libFile = libFile.getParentFile();
            }
            if (libFile != null) {
                libFile = libFile.getParentFile();
            }
            if (libFile != null) {
                File f = SocketRemoteControlServer.findPrivilegeFileInDir(libFile);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

}
