/*
 * Exposes UI-related settings read from JVM system properties, each with a hard-coded default
 * except the required data directory. Most getters delegate to the shared SystemValueReader, with
 * keys built from PREFIX, NEW_PREFIX or a full literal name. Two integers are read with
 * Integer.getInteger instead. List style settings are served by a ListStyleProvider built once in
 * the constructor from the same reader.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IListStyleProvider;
import com.cydevia.core.config.IUiConfiguration;

import org.jetbrains.annotations.NotNull;

public class UiConfiguration implements IUiConfiguration {

    private static final String PREFIX = "com.cydevia.ui.";
    private static final String NEW_PREFIX = "com.siemens.cydevia.ui.";

    @NotNull
    private final SystemValueReader reader;

    @NotNull
    private final ListStyleProvider listStyleProvider;

    public UiConfiguration() {
        this.reader = SystemValueReader.getInstance();
        this.listStyleProvider = new ListStyleProvider(reader);
    }

    @Override
    public @NotNull String uiDataDir() {
        // Required: throws ConfigurationException when uiData is unset.
        return reader.readString("uiData");
    }

    @Override
    public boolean checkGWTClientVersion() {
        return reader.readBoolean(PREFIX + "checkGWTClientVersion", true);
    }

    @Override
    public int testExtensionRecordsLimit() {
        return reader.readInt("com.cydevia.alm.ui.forms.extensions.testExtensionRecordsLimit", 20);
    }

    @Override
    public String defaultQuery() {
        return reader.readString(PREFIX + "defaultQuery", "NOT HAS_VALUE:resolution");
    }

    @Override
    public int getBulkEditBatchSize() {
        // Integer.getInteger bypasses the reader, so a malformed value silently falls back to 500
        // without being logged, and hex forms such as "0x1F" are accepted.
        return Integer.getInteger(PREFIX + "bulkEditBatchSize", 500);
    }

    @Override
    public boolean showDoorsInConnectors() {
        return reader.readBoolean("com.cydevia.doorsconnector.showInConnectors", false);
    }

    @Override
    public boolean secureApprovals() {
        return reader.readBoolean("secure.approvals", false);
    }

    @Override
    public boolean optimizeReadOnlyTransactions() {
        return reader.readBoolean(PREFIX + "optimizeReadOnlyTransactions", true);
    }

    @Override
    public int getWorkItemsSoftLimitForCompare() {
        return Integer.getInteger(PREFIX + "documentCompare.workItemsLimit", 1000);
    }

    @Override
    public boolean wereOnlyCommentsChangedOptimized() {
        return reader.readBoolean(PREFIX + "wereOnlyCommentsChanged.optimized", true);
    }

    @Override
    public int testExecutionTestRunSearchLimit() {
        return reader.readInt(NEW_PREFIX + "testExecution.testRunSearchLimit", 100);
    }

    @Override
    public @NotNull IListStyleProvider listStyle() {
        // Returns the same provider on every call, so all callers of this configuration share it.
        return listStyleProvider;
    }

    @Override
    public int internalLoginWidth() {
        return reader.readInt(NEW_PREFIX + "internalLoginWidth", 431);
    }

    @Override
    public int internalLoginHeight() {
        return reader.readInt(NEW_PREFIX + "internalLoginHeight", 390);
    }

}
