package com.cydevia.core.util.classloading;

/**
 * An interface for activating OSGi bundles by name.
 * 
 */
public interface IBundleActivator {

  /**
   * Activates bundle with explicit id.
   */
  public void activateBundle(String name);

}
