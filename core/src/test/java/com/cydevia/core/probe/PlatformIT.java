/*
 * Builds a copy of the install with extra properties and adds a probe plug-in jarred from this
 * test's own compiled classes. It then runs the platform twice through EclipseRunner on the same
 * workspace. Output lines of the form "probe name=value" are collected into a map and checked one
 * by one. The second run shows that settings saved at the first shutdown are read back, and that
 * without a shared folder the derived defaults move under the work folder.
 */
package com.cydevia.core.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.core.boot.Install;
import com.cydevia.core.util.eclipse.EclipseRunner;
import com.cydevia.core.util.process.ProcessExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a copy of the install, with a test-only plug-in whose application and launcher print what
 * the platform jobs give, through EclipseRunner.
 */
public class PlatformIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void propertiesSettingsAndPlatformHelpers() throws Exception {
        // These lines are appended after the shipped properties. The probe shows the precedence
        // order: the shared etc file, then these lines, then -D arguments. For example, p.external
        // is "common" in the shared file but "external" wins, and p.cmd is "file" here but
        // "-Dp.cmd=cmd" wins. The reference in p.ref resolves to "external/ref", and shutdownPort
        // 1234 comes back as controlPort.
        Install install = new Install(tmp.newFolder("home"), "com.cydevia.application=test.probe", "p.external=external", "p.cmd=file",
                "p.ref=$[p.external]/ref", "shutdownPort=1234", "base.url=http://localhost:80/x");
        addProbePlugin(install.file("plugins/" + ProbeApplication.BUNDLE + "_1.0.0"));
        File shared = tmp.newFolder("shared");
        new File(shared, "etc").mkdirs();
        // This shared file supplies p.common, plus a p.external that the install's own line
        // overrides.
        Files.write(new File(shared, "etc/cydevia.properties").toPath(), "p.common=common\np.external=common\n".getBytes());
        File workspace = tmp.newFolder("workspace");

        Map<String, String> probe = run(install, workspace, "-Dcom.cydevia.shared=" + shared, "-Dp.cmd=cmd");
        // The run count is 1 on a fresh workspace and 2 on the second run over the same workspace.
        assertEquals("1", probe.get("runs"));
        assertEquals("common", probe.get("p.common"));
        assertEquals("external", probe.get("p.external"));
        assertEquals("cmd", probe.get("p.cmd"));
        assertEquals("external/ref", probe.get("p.ref"));
        assertEquals("1234", probe.get("controlPort"));
        // The default port 80 is dropped from the URL.
        assertEquals("http://localhost/x", probe.get("base.url"));
        // The BIR folder is derived from the shared folder as shared/data/BIR.
        assertEquals(shared.getPath() + "/data/BIR", probe.get("BIRDir"));
        assertEquals("Cydevia Boot", probe.get("resource"));
        assertEquals("true", probe.get("path"));
        assertEquals("true,false", probe.get("exists"));
        assertEquals("com.cydevia.alm", probe.get("static"));
        // Application ids are listed in extension order: the two shipped applications, then the
        // probe.
        assertEquals("[cydevia.server, cydevia.coordinator, test.probe]", probe.get("apps"));
        assertEquals("true", probe.get("classloader"));
        assertEquals("no.such.Type", probe.get("notfound"));
        assertEquals("marshalled,true", probe.get("marshalled"));
        assertEquals("proxied call", probe.get("proxy"));
        // The missing template gives an empty field, which is shown between the brackets.
        assertEquals("Hello from the template[]", probe.get("template"));
        // the shipped properties give every getter of the configuration a value
        String configuration = probe.get("configuration");
        assertTrue(configuration, !configuration.contains("failed"));
        // The default repository URL is derived from the install home.
        assertTrue(configuration, configuration.contains("repo: 'file://" + install.home + "/data/svn/repo'"));
        assertTrue(configuration, configuration.contains("uiDataDir: '" + shared + "/data/workspace/ui-data'"));
        assertEquals("Started OK", probe.get("status"));
        assertTrue(Install.read(new File(workspace, ".metadata/.log")).contains("probe platform log entry"));

        // shutdown saved the settings in the state location; the next start reads them back
        File settings = new File(workspace, ".metadata/.plugins/com.cydevia.core.boot/launcher_settings.xml");
        assertTrue(Install.read(settings).contains("<section name=\"test.probe\">"));
        // This run omits -D arguments, so there is no shared folder.
        Map<String, String> second = run(install, workspace);
        assertEquals("2", second.get("runs"));
        // without a shared folder the internal defaults lie under the work folder
        assertTrue(second.get("configuration").contains("uiDataDir: '" + workspace + "/cydevia-data/ui-data'"));
    }

    /**
     * Configures the runner with the install home, the workspace, the boot application, console
     * logging and optional VM arguments. The watcher keeps every line and turns probe lines into
     * map entries, splitting at the first '=': "probe p.ref=external/ref" gives the key "p.ref"
     * and the value "external/ref". The run must exit 0 and must reach the probe's final status
     * line.
     */
    private Map<String, String> run(Install install, File workspace, String... vmArgs) throws Exception {
        EclipseRunner runner = new EclipseRunner();
        runner.setEclipseHome(install.home);
        runner.setWorkspace(workspace);
        runner.setApplication("com.cydevia.core.boot.app");
        runner.setProgramArgs(new String[] { "-consoleLog" });
        runner.setAdditionalVMArgs(vmArgs);
        final StringBuilder output = new StringBuilder();
        final Map<String, String> probe = new HashMap<>();
        runner.setWatcher(new ProcessExecutor.ProcessWatcherExtended() {
            @Override
            public synchronized void output(String line) {
                output.append(line).append('\n');
                if (line.startsWith("probe ")) {
                    probe.put(line.substring(6, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                }
            }

            @Override
            public void error(String line) {
                // Error-stream lines go into the same log and can also carry probe values.
                output(line);
            }
        });
        assertEquals(0, runner.run());
        assertTrue(output.toString(), probe.containsKey("status"));
        return probe;
    }

    /**
     * Writes a plug-in folder containing a plugin.xml, a template.xml and a jar. The plugin.xml
     * declares the probe bundle, exports its jar, requires the runtime and boot plug-ins, and
     * contributes the test.probe application and a launcher to the appLaunchers extension point.
     * The jar holds every class file under the probe package of the test classes.
     */
    private static void addProbePlugin(File dir) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "plugin.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<plugin id=\"" + ProbeApplication.BUNDLE + "\" name=\"probe\" version=\"1.0.0\">\n"
                + "  <runtime><library name=\"probe.jar\"><export name=\"*\"/></library></runtime>\n"
                + "  <requires><import plugin=\"org.eclipse.core.runtime\"/><import plugin=\"com.cydevia.core.boot\"/></requires>\n"
                + "  <extension point=\"com.cydevia.core.boot.appLaunchers\">\n"
                + "    <application appId=\"test.probe\" className=\"" + ProbeApplication.class.getName() + "\"/>\n"
                + "    <launcher className=\"" + ProbeLauncher.class.getName() + "\"/>\n"
                + "  </extension>\n</plugin>\n").getBytes());
        Files.write(new File(dir, "template.xml").toPath(),
                "<template><main><field id=\"other\">x</field><field id=\"greeting\">Hello from the template</field></main></template>".getBytes());
        // The class files are found through ProbeApplication's code source, which must be a
        // directory for Files.walk to descend into the package path.
        Path classes = new File(ProbeApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "probe.jar")));
                Stream<Path> files = Files.walk(classes.resolve("com/cydevia/core/probe"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (file.toString().endsWith(".class")) {
                    // Entry names use '/' whatever the platform separator is, as the JAR format
                    // requires.
                    jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                    jar.write(Files.readAllBytes(file));
                    jar.closeEntry();
                }
            }
        }
    }
}
