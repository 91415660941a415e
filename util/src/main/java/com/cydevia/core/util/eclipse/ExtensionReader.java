/*
 * Collects, from the Eclipse extension registry, the configuration elements with a given name
 * across all extensions of one extension point. getConfigElements checks a per-name cache and
 * reads the registry only on a miss through readConfigElements. Only the top-level elements of
 * each extension are matched.
 */
package com.cydevia.core.util.eclipse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ExtensionReader {

    private final String extPointName;
    /**
     * Keyed by element name and not synchronized. A null result from a missing extension point is
     * stored, but because get then returns null, the registry is queried again on the next call.
     */
    private HashMap<String, IConfigurationElement[]> cache = new HashMap<String, IConfigurationElement[]>();

    public ExtensionReader(String extPointName) {
        this.extPointName = extPointName;
    }

    /**
     * @returns {@link IConfigurationElement} objects for
     *          {@link #ExtensionReader(String) extPointName} that have
     *          <code>elementName</code> as its name, or <code>null</code> if there's
     *          no such configuration for the<code>extPointName</code>
     */
    public IConfigurationElement[] getConfigElements(String elementName) {
        IConfigurationElement[] elems = cache.get(elementName);
        if (elems == null) {
            elems = readConfigElements(elementName);
            cache.put(elementName, elems);
        }
        return elems;
    }

    private IConfigurationElement[] readConfigElements(String elementName) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint(extPointName);
        if (point == null) {
            // Null means the extension point does not exist, unlike an empty array, which means it
            // exists but has no matching elements.
            return null;
        }

        IExtension[] extensions = point.getExtensions();

        ArrayList configElements = new ArrayList();
        for (IExtension extension : extensions) {
            // Only the top-level elements of each extension are gathered; nested children are not
            // searched.
            configElements.addAll(Arrays.asList(extension.getConfigurationElements()));
        }

        ArrayList elems = new ArrayList();
        for (Iterator it = configElements.iterator(); it.hasNext();) {
            IConfigurationElement element = (IConfigurationElement) it.next();
            // The name match is exact and case-sensitive.
            if (element.getName().equals(elementName)) {
                elems.add(element);
            }
        }
        // The result keeps extension order and then element order within each extension.
        return (IConfigurationElement[]) elems.toArray(new IConfigurationElement[elems.size()]);
    }
}
