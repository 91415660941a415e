/*
 * Starts Eclipse in a separate JVM through the launcher class in startup.jar and runs it as a
 * child process via ProcessExecutor. Callers configure an instance with the setters and then call
 * run. run assembles the JVM options, the classpath, the launcher class and the Eclipse arguments
 * in that order. It then logs the command and returns the int from ProcessExecutor.execute.
 * Options left unset are omitted, and the VM defaults to the one under the current java.home.
 */
package com.cydevia.core.util.eclipse;

import com.cydevia.core.util.process.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class EclipseRunner {
    private static final Logger log = Logger.getLogger(EclipseRunner.class);

    private File eclipseHome;

    private File workspace = null;

    private URL configurationFileURL = null;

    /**
     * When null, getVm resolves the VM from java.home at run time and stores it here.
     */
    private File vm = null;

    private String application;

    private boolean noverify = false;
    /**
     * Heap sizes are in megabytes, and any value of zero or less omits the flag; for example,
     * setXmx(512) yields "-Xmx512m".
     */
    private int xms = -1;
    private int xmx = -1;

    private String[] programArgs;
    private String[] addVmArgs;

    private ProcessExecutor.IProcessWatcher watcher = null;

    /**
     * Passed unchanged to ProcessExecutor; null is passed through as null.
     */
    private String[] envp = null;

    private File workingDir = null;

    public void setEclipseHome(File eclipseHome) {
        this.eclipseHome = eclipseHome;
    }

    public void setNoverify(boolean noverify) {
        this.noverify = noverify;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setVM(File vm) {
        this.vm = vm;
    }

    public void setXms(int xms) {
        this.xms = xms;
    }

    public void setXmx(int xmx) {
        this.xmx = xmx;
    }

    public void setWorkspace(File workspace) {
        this.workspace = workspace;
    }

    public void setConfiguration(URL configurationFileURL) {
        this.configurationFileURL = configurationFileURL;
    }

    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    public void setProgramArgs(String[] programArgs) {
        this.programArgs = programArgs;
    }

    public void setAdditionalVMArgs(String[] addVmArgs) {
        this.addVmArgs = addVmArgs;
    }

    public void setWatcher(ProcessExecutor.IProcessWatcher watcher) {
        this.watcher = watcher;
    }

    public void setEnvironment(String[] envp) {
        this.envp = envp;
    }

    public int run() throws IOException {
        // Order matters: JVM options must come before the main class name, and everything after it
        // is handed to the Eclipse launcher.
        List argsList = new LinkedList();

        if (noverify) {
            argsList.add("-noverify");
        }
        if (xms > 0) {
            argsList.add("-Xms" + xms + "m");
        }
        if (xmx > 0) {
            argsList.add("-Xmx" + xmx + "m");
        }
        if (addVmArgs != null) {
            for (String addVmArg : addVmArgs) {
                argsList.add(addVmArg);
            }
        }

        argsList.add("-classpath");
        // The classpath holds only startup.jar under eclipseHome.
        File startupLib = new File(eclipseHome, "startup.jar");
        argsList.add(startupLib.getAbsolutePath());

        argsList.add("org.eclipse.core.launcher.Main");
        if (workspace != null) {
            argsList.add("-data");
            argsList.add(workspace.getAbsolutePath());
        }
        if (configurationFileURL != null) {
            argsList.add("-configuration");
            argsList.add(configurationFileURL.toExternalForm());
        }
        // Free-form program arguments go after -data and -configuration but before -application.
        if (programArgs != null) {
            for (String programArg : programArgs) {
                argsList.add(programArg);
            }
        }
        if (application != null) {
            argsList.add("-application");
            argsList.add(application);
        }

        String[] args = (String[]) argsList.toArray(new String[argsList.size()]);

        // The "null" strings are used only in the log message.
        String workingDirStr = workingDir != null ? workingDir.getPath() : "null";
        String envString = envp != null ? Arrays.asList(envp).toString() : "null";

        log.info("Executing " + getVm().getAbsolutePath()
                + "\n  -- args " + Arrays.asList(args)
                + "\n  -- env " + envString
                + "\n  -- working dir " + workingDirStr);

        return ProcessExecutor.execute(getVm().getAbsolutePath(), args, this.envp, workingDir, this.watcher);
    }

    /**
     * The VM is resolved lazily and cached in vm, so later runs reuse it; a VM given through setVM
     * is never replaced.
     */
    private File getVm() {
        if (vm == null) {
            String javaHome = System.getProperty("java.home");
            vm = getVmExecutable(javaHome);
        }
        return vm;
    }

    /**
     * javaw.exe is preferred when it exists; otherwise bin/java is returned without checking that
     * it exists. For example, "/opt/jdk" with no javaw.exe gives "/opt/jdk/bin/java".
     */
    public static File getVmExecutable(String javaHome) {
        File bin = new File(javaHome, "bin");
        File vmExec = new File(bin, "javaw.exe");
        if (!vmExec.exists()) {
            vmExec = new File(bin, "java");
        }
        return vmExec;
    }
}
