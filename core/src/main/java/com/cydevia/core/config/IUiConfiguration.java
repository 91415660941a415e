/*
 * User-interface settings: data directory, limits and batch sizes, feature flags, a list-style
 * provider and the internal login window size.
 */
package com.cydevia.core.config;

import org.jetbrains.annotations.NotNull;

public interface IUiConfiguration {

    @NotNull
    String uiDataDir();

    boolean checkGWTClientVersion();

    int testExtensionRecordsLimit();

    String defaultQuery();

    int getBulkEditBatchSize();

    boolean showDoorsInConnectors();

    boolean secureApprovals();

    boolean optimizeReadOnlyTransactions();

    int getWorkItemsSoftLimitForCompare();

    boolean wereOnlyCommentsChangedOptimized();

    int testExecutionTestRunSearchLimit();

    /**
     * The return type name does not end in Configuration, so ConfigurationDumper prints it as one
     * value through toString.
     */
    @NotNull
    IListStyleProvider listStyle();

    int internalLoginWidth();

    int internalLoginHeight();

}
