/*
 * Clustering setting: whether local instances are enabled.
 */
package com.cydevia.core.config;

public interface IClusteringConfiguration {

    boolean enableLocalInstances();
}
