/*
 * Settings for the RT connection: endpoint URLs, shared secret and token lifetime, credentials,
 * database access and startup behaviour.
 */
package com.cydevia.core.config;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IRtConfiguration {

    @Nullable
    URL url();

    @Nullable
    URL writerUrl();

    /**
     * Because the name contains secret, ConfigurationDumper masks this as ***, as it does the
     * getters whose names contain Password.
     */
    @NotNull
    String sharedSecret();

    long tokenLifeTime();

    @Nullable
    String cydeviaUrl();

    @Nullable
    String cydeviaUserName();

    @Nullable
    String cydeviaPassword();

    boolean startRtServer();

    @Nullable
    String dbUrl();

    @Nullable
    String dbUserName();

    @Nullable
    String dbPassword();

    boolean dataCollectingEnabled();

    boolean recreateOnStartup();

    long configurationUpdateDelay();

}
