/*
 * Reads the connector's parent-id batch size from a system value, defaulting to 500. There is no
 * prefix constant here; the full key is spelled out in the call.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IConnectorsConfiguration;

import org.jetbrains.annotations.NotNull;

public class ConnectorsConfiguration implements IConnectorsConfiguration {

    @NotNull
    private final SystemValueReader reader = SystemValueReader.getInstance();

    @Override
    public int getHPQCNumberOfParentIdsPerGetRequest() {
        return reader.readInt("com.siemens.cydevia.hpqcconnector.numberOfParentIdsPerGetRequest", 500);
    }
}
