package com.cydevia.core.util.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Helper utility for executing a Java application. Unless a VM is set, the
 * executable is looked up in the "bin" directory of the java.home system property.
 */
public class JavaRunner {

    private static final Logger log = Logger.getLogger(JavaRunner.class);

    /**
     * Configuration collected by the setters and turned into one command line on each run call.
     */
    private List<File> classPath = new ArrayList<File>();
    private Properties properties = new Properties();
    private String className = null;
    private List<String> jvmOptions = new ArrayList<String>();
    private List<String> arguments = new ArrayList<String>();
    private File vm = null;
    private ProcessExecutor.IProcessWatcher watcher = null;
    private String[] envp = null;
    private File workingDirectory = null;
    private boolean consoleNeeded = false;

    private static final String OPTION_PREFIX = "-";

    private static final String PROP_JAVA_HOME = "java.home";

    /**
     * Adds an entry to the Java class path.
     *
     * @param entry The entry to add. Must not be null.
     * @throws IllegalArgumentException If entry is null.
     */
    public void addClassPathEntry(File entry) {
        if (entry == null) {
            throw new IllegalArgumentException("entry is null");
        }
        classPath.add(entry);
    }

    /**
     * Adds a system property.
     *
     * @param name Must not be null.
     * @param value Must not be null.
     * @throws IllegalArgumentException If name or value is null.
     */
    public void setProperty(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }
        properties.setProperty(name, value);
    }

    /**
     * Sets the name of the Java main class.
     *
     * @param name Must not be null.
     * @throws IllegalArgumentException If name is null.
     */
    public void setClassName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        className = name;
    }

    /**
     * Adds a JVM option.
     *
     * @param option The option. Must not be null. If it does not begin with
     * "-", the character "-" will be prepended to the given option.
     * @param args Optional arguments of the option. Must not contain null.
     * @throws IllegalArgumentException If option or any of args is null.
     */
    public void addJVMOption(String option, String... args) {
        if (option == null) {
            throw new IllegalArgumentException("option is null");
        }
        // "Xmx512m" is stored as "-Xmx512m". Each arg becomes its own element after the option, so
        // addJVMOption("cp", "a.jar") yields "-cp", "a.jar".
        if (!option.startsWith(OPTION_PREFIX)) {
            option = OPTION_PREFIX + option;
        }

        jvmOptions.add(option);
        // A null arg throws after the option and the earlier args were already added.
        for (String arg : args) {
            if (arg == null) {
                throw new IllegalArgumentException("arg is null");
            }
            jvmOptions.add(arg);
        }
    }

    /**
     * Adds a commandline argument for the Java main class.
     *
     * @param arg The argument. Must not be null.
     * @throws IllegalArgumentException If arg is null.
     */
    public void addArgument(String arg) {
        if (arg == null) {
            throw new IllegalArgumentException("arg is null");
        }
        arguments.add(arg);
    }

    /**
     * Sets the Java executable (name of VM).
     *
     * @param vm the Vm
     * @throws IllegalArgumentException If vm is null.
     */
    public void setVM(File vm) {
        if (vm == null) {
            throw new IllegalArgumentException("vm is null");
        }
        this.vm = vm;
    }

    /**
     * Sets the watcher for the executed process.
     *
     * @param watcher the Watcher
     */
    public void setWatcher(ProcessExecutor.IProcessWatcher watcher) {
        this.watcher = watcher;
    }

    /**
     * Sets the environment variables for the executed process.
     *
     * @param envp the Environment
     */
    public void setEnvironment(String[] envp) {
        this.envp = envp;
    }

    /**
     * Sets the working directory for the executed process.
     *
     * @param workingDirectory the WD
     */
    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * Sets whether or not a console is needed (Windows only).
     *
     * @param consoleNeeded whether console is needed
     */
    public void setConsoleNeeded(boolean consoleNeeded) {
        this.consoleNeeded = consoleNeeded;
    }

    /**
     * Prefers javaw.exe, the Windows launcher without a console window. "java" is used when a
     * console is needed or javaw.exe is absent, as on other systems. The result is not checked for
     * existence.
     */
    private static File findVM(boolean consoleNeeded) {
        String javaHome = System.getProperty(PROP_JAVA_HOME);

        File javaBin = new File(javaHome, "bin");
        File javaExec = null;

        if (!consoleNeeded) {
            javaExec = new File(javaBin, "javaw.exe");
        }

        // When consoleNeeded is false, javaExec was just set, so exists() is never called on null.
        if (consoleNeeded || !javaExec.exists()) {
            // non-Windows or Windows console needed
            javaExec = new File(javaBin, "java");
        }

        return javaExec;
    }

    /**
     * Runs the configured Java main class.
     *
     * @return The exit code of the Java application.
     * @throws IOException If an I/O error occurs.
     */
    public int run() throws IOException {
        if (className == null) {
            // setClassName must be called before run.
            throw new IllegalArgumentException("setClassName() was not called");
        }

        if (vm == null) {
            // The found VM is kept in the field, so a later setConsoleNeeded does not change the
            // executable of later runs.
            vm = findVM(consoleNeeded);
        }

        // Order matters: JVM options and -D properties must precede the main class, since
        // everything after it goes to the application.
        List<String> processArgs = new ArrayList<String>();
        processArgs.addAll(jvmOptions);
        // Properties iterate in hash order, not insertion order. setProperty only stores strings,
        // so the cast holds.
        for (Object element : properties.entrySet()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) element;
            processArgs.add("-D" + entry.getKey() + "=" + entry.getValue());
        }

        if (!classPath.isEmpty()) {
            processArgs.add("-classpath");
            StringBuilder buf = new StringBuilder();
            // Entries are made absolute against this process's working directory, not the child's
            // workingDirectory, and joined with the platform path separator.
            for (File classPathEntry : classPath) {
                if (buf.length() > 0) {
                    buf.append(File.pathSeparatorChar);
                }
                buf.append(classPathEntry.getAbsolutePath());
            }
            processArgs.add(buf.toString());
        }

        processArgs.add(className);
        processArgs.addAll(arguments);
        if (log.isInfoEnabled()) {
            String envString = envp != null ? Arrays.asList(envp).toString() : "null";
            log.info("Executing " + vm.getAbsolutePath() + "\n  -- args " + processArgs + "\n  -- env " + envString + "\n  -- dir " + workingDirectory);
        }

        // Blocks until the process ends and its output is read. -999 means the wait was
        // interrupted.
        return ProcessExecutor.execute(vm.getAbsolutePath(), processArgs.toArray(new String[processArgs.size()]), envp, workingDirectory, watcher);
    }
}
