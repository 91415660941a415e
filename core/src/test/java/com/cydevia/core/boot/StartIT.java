/*
 * Integration tests that start a copied install in a child JVM, as a user would, and check its
 * console log. serve runs the shared sequence: start, wait for the status file to read Started OK,
 * run a check, send the stop command, wait for exit, then read the log. Each test gets fresh
 * temporary folders from the rule, so the fixed names "home" and "workspace" never clash.
 */
package com.cydevia.core.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Called while the server is up, with the child process and its workspace.
     */
    private interface WhileRunning {
        void check(Process process, File workspace) throws Exception;
    }

    /**
     * Starts the install, waits for "Started OK", runs the check, stops it with the stop command
     * and returns its log.
     */
    private String serve(Install install, WhileRunning whileRunning) throws Exception {
        File workspace = tmp.newFolder("workspace");
        File status = new File(tmp.getRoot(), "status");
        File log = new File(tmp.getRoot(), "log");
        Process process = install.start(workspace, status, log);
        try {
            Install.waitForStatus(process, status, log);
            whileRunning.check(process, workspace);
            // The stop client prints the reply of the shutdown command, which ServerApplication
            // returns as "Shutting down".
            assertEquals("Shutting down", install.stop().trim());
            // waitFor returns false if the child has not exited within 60 seconds, which fails the
            // test.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        } finally {
            // If any step failed, this kills the child so it cannot outlive the test.
            process.destroyForcibly();
        }
        return Install.read(log);
    }

    @Test
    public void startsTheServerAndStopsOnShutdown() throws Exception {
        // the stop command reaches the server only if the $[test.port] reference was resolved
        String output = serve(new Install(tmp.newFolder("home")), (process, workspace) -> assertEquals(String.valueOf(process.pid()),
                Install.read(new File(workspace, ".metadata/server.pid"))));
        assertTrue(output, output.contains("[STANDALONE]"));
        assertTrue(output, output.contains("Product: com.cydevia.alm"));
        assertTrue(output, output.contains("Version: 1.0.0"));
        assertTrue(output, output.contains("Server type: STANDALONE"));
        assertTrue(output, output.contains("Application finished normally, return value: exit"));
    }

    @Test
    public void controllerPropertiesSwitchToTheCoordinator() throws Exception {
        Install install = new Install(tmp.newFolder("home"));
        File controller = install.file("configuration/multi-instance/_controller.properties");
        controller.getParentFile().mkdirs();
        // The controller file names the same free port as the install, so serve's stop command
        // reaches the coordinator.
        Files.write(controller.toPath(), ("multi-instance.enabled=true\ncontrolHostname=localhost\ncontrolPort=" + install.port + "\n").getBytes());
        String output = serve(install, (process, workspace) -> {
        });
        assertTrue(output, output.contains("Using logging context COORDINATOR"));
        assertTrue(output, output.contains("Using external property file " + controller.getAbsolutePath()));
        assertTrue(output, output.contains("Starting application: cydevia.coordinator"));
        assertTrue(output, output.contains("Server type: COORDINATOR"));
    }

    @Test
    public void anApplicationWithoutContributionEndsTheRun() throws Exception {
        Install install = new Install(tmp.newFolder("home"));
        File log = new File(tmp.getRoot(), "log");
        // The unknown application id is passed as a VM system property. There is no status wait or
        // stop command here, because the run is expected to end on its own.
        Process process = install.start(tmp.newFolder("workspace"), new File(tmp.getRoot(), "status"), log, "-Dcom.cydevia.application=no.such.app");
        try {
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        } finally {
            process.destroyForcibly();
        }
        String output = Install.read(log);
        assertTrue(output, output.contains("No extension found for application: no.such.app"));
        assertTrue(output, output.contains("Application extension is corrupted, exiting..."));
    }
}
