/*
 * Reads clustering settings from system values under the com.cydevia.clustering. prefix.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IClusteringConfiguration;

import org.jetbrains.annotations.NotNull;

public class ClusteringConfiguration implements IClusteringConfiguration {

    private static final String PREFIX = "com.cydevia.clustering.";
    @NotNull
    private final SystemValueReader reader = SystemValueReader.getInstance();

    /**
     * Protected, so instances come only from this package or subclasses.
     */
    protected ClusteringConfiguration() {
    }

    @Override
    public boolean enableLocalInstances() {
        // The key is the prefix plus the method name; an unset key yields false.
        return reader.readBoolean(PREFIX + "enableLocalInstances", false);
    }
}
