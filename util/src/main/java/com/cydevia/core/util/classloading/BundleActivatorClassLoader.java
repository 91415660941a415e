package com.cydevia.core.util.classloading;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A {@link ClassLoader} that loads classes from activated OSGi bundles.
 *
 */
public class BundleActivatorClassLoader extends ClassLoader implements IBundleActivator {

  public BundleActivatorClassLoader() {
    super();
  }

  public BundleActivatorClassLoader(ClassLoader parent) {
    super(parent);
  }

  /**
   * Bundles keyed by the name given to activateBundle. Guarded by this loader's monitor, since
   * activateBundle and findClass are both synchronized.
   */
  private Map activatedBundles = new HashMap();

  public synchronized void activateBundle(String name) {
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }

    // Activating the same name again does nothing, and the bundle found first stays.
    if (activatedBundles.containsKey(name)) {
      return;
    }

    Object bundle = findBundle(name);
    // When no bundle is found nothing is recorded, so a later call with the same name looks it up
    // again.
    if (bundle != null) {
      activatedBundles.put(name, bundle);
    }
  }

  /**
   * Returns null whenever the Platform class or its getBundle method cannot be reached, or the
   * call throws.
   */
  private Object findBundle(String name) {
    // Use reflection to access the Eclipse Platform, to avoid
    // a classpath dependency
    try {
      Class eclipsePlatformClass = Class.forName("org.eclipse.core.runtime.Platform");
      return eclipsePlatformClass.getMethod("getBundle", new Class[]{String.class}).invoke(null, new Object[]{name});
    } catch (ClassNotFoundException e) {
      return null;
    } catch (IllegalAccessException e) {
      return null;
    } catch (InvocationTargetException e) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  private Class loadClassFromBundle(Object bundle, String name) throws ClassNotFoundException {
    // Use reflection to access the OSGI API, to avoid
    // a classpath dependency
    Class bundleClass = Class.forName("org.osgi.framework.Bundle");
    try {
      return (Class) bundleClass.getMethod("loadClass", new Class[]{String.class}).invoke(bundle, new Object[]{name});
    } catch (InvocationTargetException e) {
      // Any other failure of the bundle counts as not found there, so the next bundle is tried.
      if (e.getCause() instanceof ClassNotFoundException) {
        throw (ClassNotFoundException) e.getCause();
      }
      throw new ClassNotFoundException(name, e.getCause());
    } catch (IllegalAccessException ex) {
      throw new ClassNotFoundException(name);
    } catch (NoSuchMethodException ex) {
      throw new ClassNotFoundException(name);
    }
  }

  @Override
  protected synchronized Class findClass(String name) throws ClassNotFoundException {
    // Bundles are tried in HashMap order. If a class exists in several bundles, which one supplies
    // it is not fixed.
    Iterator iter = activatedBundles.values().iterator();

    while (iter.hasNext()) {
      Object bundle = iter.next();
      try {
        return loadClassFromBundle(bundle, name);
      } catch (ClassNotFoundException e) {
        // Ignore it, keep searching
      }
    }

    // Also reached when no bundle has been activated yet.
    throw new ClassNotFoundException(name);
  }
}
