/*
 * Prints one "probe name=value" line for each check, in order. It covers system properties, bundle
 * helpers, extension reading, the bundle-activating class loader, marshalling of a plain value and
 * of a proxy, template reading, a configuration dump and a platform log entry. It then waits for a
 * helper thread to set the status to Started OK. The final "status" line tells PlatformIT that run
 * reached its end.
 */
package com.cydevia.core.probe;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.boot.IApplication;
import com.cydevia.core.boot.StatusFile;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.impl.ConfigurationDumper;
import com.cydevia.core.util.ObjectMarshaller;
import com.cydevia.core.util.classloading.BundleActivatorClassLoader;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.eclipse.ExtensionReader;
import com.cydevia.core.util.logging.PlatformLogger;
import com.cydevia.core.util.xml.TemplateReadHelper;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Test-only application, run inside the platform: prints "probe name=value" lines of what the
 * platform jobs give, for the test to check.
 */
public class ProbeApplication implements IApplication {

    /**
     * PlatformIT names the plug-in folder and the plugin.xml id after this bundle id.
     */
    static final String BUNDLE = "com.cydevia.test.probe";

    /**
     * A serializable value used for the class-identity check and the marshalling round trip.
     */
    public static class Value implements Serializable {
        final String text;

        Value(String text) {
            this.text = text;
        }
    }

    private static void print(String name, Object value) {
        // This is the exact format that PlatformIT parses. A null value prints as "null".
        System.out.println("probe " + name + "=" + value);
    }

    @Override
    public int run(Object appArg) throws Exception {
        for (String key : new String[] { "p.internal", "p.common", "p.external", "p.cmd", "p.ref", "controlPort", "controlHostname", "base.url",
                "BIRDir" }) {
            print(key, System.getProperty(key));
        }
        print("resource", BootPlugin.getDefault().getResourceString("pluginName", "?"));
        print("path", BundleHelper.getPath(BootPlugin.ID, "plugin.xml").endsWith("/com.cydevia.core.boot_1.0.0/plugin.xml"));
        print("exists", BundleHelper.exists(BUNDLE, "template.xml") + "," + BundleHelper.exists(BUNDLE, "none.xml"));
        print("static", BundleHelper.callStaticMethod(BootPlugin.ID, BootPlugin.class.getName(), "getCydeviaProductId"));
        List<String> appIds = new ArrayList<>();
        for (IConfigurationElement element : new ExtensionReader(BootPlugin.ID + ".appLaunchers").getConfigElements("application")) {
            appIds.add(element.getAttribute("appId"));
        }
        print("apps", appIds);
        BundleActivatorClassLoader loader = new BundleActivatorClassLoader(null);
        loader.activateBundle(BUNDLE);
        // The loader is created with a null parent and the bundle is activated first. The
        // comparison checks that the loader returns the very class already loaded, not a second
        // copy.
        print("classloader", loader.loadClass(Value.class.getName()) == Value.class);

        byte[] bytes = ObjectMarshaller.serialize(new Value("marshalled"));
        // The first part is the round-tripped text. The second part reports whether the bundle id
        // appears in the serialized bytes, which the test expects to be true.
        print("marshalled", ((Value) ObjectMarshaller.deserialize(bytes)).text + "," + new String(bytes, StandardCharsets.ISO_8859_1).contains(BUNDLE));
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Callable.class, Serializable.class }, new Handler());
        // The proxy and its serializable handler survive the round trip, and call() returns
        // "proxied call" because the handler joins "proxied " with the method name.
        print("proxy", ((Callable<?>) ObjectMarshaller.deserialize(ObjectMarshaller.serialize(proxy))).call());

        print("template", TemplateReadHelper.readTemplateField(BUNDLE, "template.xml", "main", "greeting") + "["
                + TemplateReadHelper.readTemplateField(BUNDLE, "none.xml", "main", "greeting") + "]");
        // Line separators become '|' so the whole dump fits into one probe line, since the watcher
        // reads output line by line.
        print("configuration", new ConfigurationDumper(Configuration.getInstance()).dump().replace(System.lineSeparator(), "|"));
        // The test expects this entry in the workspace's .metadata/.log.
        new PlatformLogger(BootPlugin.getDefault().getLog(), 7).error("probe platform log entry");
        // an uninstalled bundle fails with IllegalStateException; the loader passes it over
        loader.activateBundle("org.eclipse.core.runtime.compatibility.auth");
        Platform.getBundle("org.eclipse.core.runtime.compatibility.auth").uninstall();
        try {
            loader.loadClass("no.such.Type");
        } catch (ClassNotFoundException e) {
            print("notfound", e.getMessage());
        }

        // The 200 ms delay makes waitUntilStartedOk actually block and then wake. If interrupted,
        // the thread returns without setting the status.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            StatusFile.getInstance().setStatus(StatusFile.STATUS_STARTED_OK);
        }).start();
        StatusFile.getInstance().waitUntilStartedOk();
        // Printed last, because the test requires the status key as proof that the run completed.
        print("status", StatusFile.getInstance().getStatus());
        return CODE_EXIT;
    }

    public static class Handler implements java.lang.reflect.InvocationHandler, Serializable {
        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
            return "proxied " + method.getName();
        }
    }
}
