/*
 * Resolves resources and classes inside OSGi bundles, looked up by symbolic name through the
 * Eclipse Platform. getPath turns a bundle entry into a local file-system path, exists reports
 * whether a path is present in a bundle, and callStaticMethod loads a class from a bundle and
 * invokes one of its no-argument static methods. The methods share no state and need no call
 * order.
 */
package com.cydevia.core.util.eclipse;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class BundleHelper {
    /**
     * E.g. getPath("com.cydevia.platform.core", "/html")
     */
    public static String getPath(String bundleId, String insidePath) {
        // Built first so that a missing bundle, a missing entry and an IOException all report the
        // same text.
        String unableToFindMessage = String.format("Unable to find path: %s/%s", bundleId, insidePath);
        try {
            Bundle bundle = Platform.getBundle(bundleId);
            // An unknown bundle id and an absent entry both leave url null, so getPath never
            // returns null and throws instead.
            URL url = bundle == null ? null : bundle.getEntry(insidePath);
            if (url == null) {
                throw new RuntimeException(unableToFindMessage);
            }
            // Converts the bundle-internal URL to a file: URL so that getFile yields a path usable
            // on the local file system.
            url = Platform.asLocalURL(url);
            return url.getFile();
        } catch (IOException e) {
            java.lang.RuntimeException runtimeException = new RuntimeException(unableToFindMessage, e);
            throw runtimeException;
        }
    }

    public static boolean exists(String bundleId, String insidePath) {
        try {
            Bundle bundle = Platform.getBundle(bundleId);
            URL url = Platform.find(bundle, new Path(insidePath));
            if (url == null) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // Any exception is reported as false instead of propagating.
            return false;
        }
    }

    public static Object callStaticMethod(String bundleId, String className, String methodName) {
        try {
            Bundle bundle = Platform.getBundle(bundleId);
            // An unknown bundleId leaves bundle null, so this line fails and the catch below wraps
            // the error.
            Class clazz = bundle.loadClass(className);
            Method method = clazz.getMethod(methodName);

            // The receiver is null because only a static method can be invoked; getMethod finds
            // only public methods with no parameters.
            return method.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException("INTERNAL ERROR: " + "bundledId=" + bundleId + ", className=" + className + ", methodName=" + methodName, e);
        }
    }
}
