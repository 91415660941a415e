/*
 * Supplies platform tuning values, mostly read through the SystemValueReader with a default for
 * each key. The startup worker counts share one resolution path keyed by phase number. The
 * pulling-job count builds on the object-indexing count, so changing that phase's setting also
 * moves the pulling-job default.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IPlatformConfiguration;

import org.jetbrains.annotations.NotNull;

public class PlatformConfiguration implements IPlatformConfiguration {

    private static final String PREFIX = "com.cydevia.platform.";

    private static final String PROP_STARTUP_WORKERS = "com.cydevia.startup.workers";
    private static final String PHASE = ".phase";

    /**
     * The cap applies only to the count computed from processors; a value configured through
     * either worker key is returned as is, even above 8.
     */
    private static final int MAX_NUM_OF_WORKERS = 8;

    public static final String LIVE_DOCS_2010_ENABLED_PROP = "com.cydevia.2010LiveDocs.enabled";

    @NotNull
    private final SystemValueReader reader;

    /**
     * Protected, so instances come from subclasses or from same-package code such as the
     * platform() getter of the root configuration.
     */
    protected PlatformConfiguration() {
        this.reader = SystemValueReader.getInstance();
    }

    @Override
    public int numOfWorkersContextInit() {
        // The phase number picks the per-phase key. For example, phase 7 reads
        // com.cydevia.startup.workers.phase7.
        return numOfStartupWorkers(3);
    }

    @Override
    public int numOfWorkersObjectIndexing() {
        return numOfStartupWorkers(7);
    }

    @Override
    public int numOfWorkersAttachmentIndexer() {
        return numOfStartupWorkers(10);
    }

    @Override
    public int numOfWorkersDbHistory() {
        return numOfStartupWorkers(11);
    }

    /**
     * Lookup order is the per-phase key, then the shared workers key, then a value from the
     * processor count; any result of zero or below counts as unset and moves on to the next step.
     * For example, with no keys set, 6 processors give 1 + 6/2 = 4, 3 processors give 1 + 1 = 2 by
     * integer division, and 16 processors give 9, which is capped to 8.
     */
    private int numOfStartupWorkers(int phase) {
        int num = reader.readInt(PROP_STARTUP_WORKERS + PHASE + phase, 0);
        if (num <= 0) {
            num = reader.readInt(PROP_STARTUP_WORKERS, 0);
        }
        if (num <= 0) {
            num = 1 + Runtime.getRuntime().availableProcessors() / 2;
            num = Math.min(num, MAX_NUM_OF_WORKERS);
        }

        return num;
    }

    @Override
    public int numOfWorkersPullingJob() {
        // Without its own key this matches the object-indexing worker count, and Math.max keeps
        // the result at 1 or more even if the key is set to 0 or a negative number.
        return Math.max(1, reader.readInt(PREFIX + "numOfPullingJobWorkers", numOfWorkersObjectIndexing()));
    }

    @Override
    public int svnCommitRestartLimit() {
        return reader.readInt("com.cydevia.javasvndriver.commitRestartLimit", 100);
    }

    @Override
    public int svnRetryLimit() {
        return reader.readInt("com.siemens.cydevia.javasvndriver.retryLimit", 3);
    }

    @Override
    public int svnRetryDelay() {
        return reader.readInt("com.siemens.cydevia.javasvndriver.retryDelay", 500);
    }

    @Override
    public boolean svnUseCommitLock() {
        return reader.readBoolean("com.cydevia.persistence.useSVNCommitLock", false);
    }

    @Override
    public boolean svnOptimizeGetChangesForSpeed() {
        return reader.readBoolean("com.cydevia.javasvndriver.getchanges.optimizeforspeed", true);
    }

    @Override
    public int svnIterateChangesChunkSize() {
        return reader.readInt("com.cydevia.javasvndriver.iterateChangesChunkSize", 0);
    }

    @Override
    public boolean idgenDoNotSkipHoles() {
        return reader.readBoolean(PREFIX + "idgenDoNotSkipHoles", false);
    }

    @Override
    public boolean doNotUseLHC() {
        return reader.readBoolean(PREFIX + "doNotUseLHC", false);
    }

    @Override
    public int tomcatSessionTimeout() {
        // Negative values are clamped to 0; an unset key yields 30.
        return Math.max(0, reader.readInt(PREFIX + "tomcatSessionTimeout", 30));
    }

    @Override
    public int luceneMaxClauseCount() {
        return reader.readInt("luceneMaxClauseCount", 20000);
    }

    @Override
    public boolean liveDocs2010Enabled() {
        return reader.readBoolean(LIVE_DOCS_2010_ENABLED_PROP, false);
    }

    @Override
    public boolean loggingServiceInterceptorEnabled() {
        return reader.readBoolean(PREFIX + "loggingServiceInterceptor.enabled", true);
    }

    @Override
    public boolean derivedLinkedRevisionsCacheEnabled() {
        return reader.readBoolean(PREFIX + "derivedLinkedRevisionsCache.enabled", true);
    }

    @Override
    public int subterraURITableCacheSize() {
        return reader.readInt(PREFIX + "subterraURITableCacheSize", 100000);
    }

    @Override
    public boolean txLoggingOfFieldPermissionsEnabled() {
        return reader.readBoolean(PREFIX + "txLoggingOfFieldPermissions.enabled", false);
    }

    @Override
    public boolean useInMemoryObjectMaps() {
        return reader.readBoolean("com.siemens.cydevia.persistence.objectMaps.inMemory", false);
    }
}
