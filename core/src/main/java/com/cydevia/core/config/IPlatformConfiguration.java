/*
 * Platform tuning settings: worker counts for background tasks, SVN commit and retry limits, cache
 * and query sizes, and feature switches. Every method returns an int or boolean, so
 * ConfigurationDumper lists each one as a plain property.
 */
package com.cydevia.core.config;

public interface IPlatformConfiguration {

    int numOfWorkersContextInit();

    int numOfWorkersObjectIndexing();

    int numOfWorkersAttachmentIndexer();

    int numOfWorkersDbHistory();

    int numOfWorkersPullingJob();

    int svnCommitRestartLimit();

    int svnRetryLimit();

    int svnRetryDelay();

    boolean svnUseCommitLock();

    boolean svnOptimizeGetChangesForSpeed();

    int svnIterateChangesChunkSize();

    boolean idgenDoNotSkipHoles();

    boolean doNotUseLHC();

    int tomcatSessionTimeout();

    int luceneMaxClauseCount();

    boolean liveDocs2010Enabled();

    boolean loggingServiceInterceptorEnabled();

    boolean derivedLinkedRevisionsCacheEnabled();

    int subterraURITableCacheSize();

    boolean txLoggingOfFieldPermissionsEnabled();

    boolean useInMemoryObjectMaps();
}
