/*
 * Database settings: credentials, ports, internal database URLs and storage flags. String getters
 * may return null; password-named ones are masked as *** in dumps.
 */
package com.cydevia.core.config;

import org.jetbrains.annotations.Nullable;

public interface IDatabaseConfiguration {

    @Nullable
    String externalUserPassword();

    @Nullable
    String roUserPassword();

    @Nullable
    String adminUserPassword();

    @Nullable
    String tcpPort();

    @Nullable
    String pgPort();

    @Nullable
    String internalPG();

    @Nullable
    String internalHeadDBUrl();

    @Nullable
    String internalHistoricalDBUrl();

    boolean mvStore();

    boolean useBothDBs();

    boolean refreshEnumsInDataPreloading();

    boolean h2CompatibilityMode();

    boolean useStringPKs();

    /**
     * The implementation accepts only values from 8 to 56 inclusive.
     */
    int numOfBitsForRevision();

    boolean useNewStructTables();
}
