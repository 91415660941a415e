/*
 * Collects the rt settings: service and writer URLs, shared secret and token lifetime, login
 * values, database connection values and several flags. All are read under PREFIX through the
 * SystemValueReader, except the configuration update delay, which uses its bare key. URL strings
 * are parsed on each call by generateUrl, so a bad value surfaces when the getter is used, not at
 * startup.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IRtConfiguration;
import com.cydevia.core.util.ObjectUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtConfiguration implements IRtConfiguration {
    private static final String PREFIX = "com.siemens.cydevia.rt.";

    private static final String RT_URL = "url";
    private static final String RT_WRITER_NODE_URL = "writerNodeUrl";
    private static final String SHARED_SECRET = "sharedSecret";
    private static final String TOKEN_LIFETIME = "tokenLifeTime";
    private static final String CYDEVIA_URL = "cydeviaUrl";
    private static final String START_RT_SERVER = "startRtServer";
    private static final String CYDEVIA_USER_NAME = "cydeviaUsername";
    private static final String CYDEVIA_PASSWORD = "cydeviaPassword";
    private static final String DEFAULT_SHARED_SECRET = "<shared-secret>";
    /**
     * 1000 * 60 = 60,000 milliseconds, which is one minute.
     */
    private static final long DEFAULT_TOKEN_LIFETIME_MILISECONDS = 1000 * 60;
    private static final String DB_JDBC_URL = "db.jdbcUrl";
    private static final String DB_USERNAME = "db.username";
    private static final String DB_PASSWORD = "db.password";
    private static final String DB_RECREATE_ON_STARTUP = "db.recreateOnStartup";
    private static final String DATA_COLLECTING_ENABLED = "dataCollectingEnabled";
    private static final String CONFIGURATION_UPDATE_DELAY = "configurationUpdateDelay";

    private final SystemValueReader reader;

    public RtConfiguration() {
        this.reader = SystemValueReader.getInstance();
    }

    @Override
    @Nullable
    public URL url() {
        final String url = reader.readString(PREFIX + RT_URL, null);
        // Passing null as the default makes an unset key return null in place of a URL.
        return url != null ? generateUrl(url) : null;
    }

    @Override
    @Nullable
    public URL writerUrl() {
        final String url = reader.readString(PREFIX + RT_WRITER_NODE_URL, null);
        // An unset writer URL falls back to url(), so the result is null only when both keys are
        // missing, and a malformed main URL can also make this call throw.
        return url != null ? generateUrl(url) : url();
    }

    /**
     * Wraps MalformedURLException in RuntimeException, so every caller of url() or writerUrl()
     * sees an unchecked failure for a bad value.
     */
    @NotNull
    private URL generateUrl(@NotNull String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @NotNull
    public String sharedSecret() {
        return ObjectUtils.notNull(reader.readString(PREFIX + SHARED_SECRET, DEFAULT_SHARED_SECRET));
    }

    @Override
    public long tokenLifeTime() {
        return reader.readLong(PREFIX + TOKEN_LIFETIME, DEFAULT_TOKEN_LIFETIME_MILISECONDS);
    }

    @Override
    @Nullable
    public String cydeviaUrl() {
        return reader.readString(PREFIX + CYDEVIA_URL, null);
    }

    @Override
    @Nullable
    public String cydeviaUserName() {
        return reader.readString(PREFIX + CYDEVIA_USER_NAME, null);
    }

    @Override
    @Nullable
    public String cydeviaPassword() {
        return reader.readString(PREFIX + CYDEVIA_PASSWORD, null);
    }

    @Override
    public boolean startRtServer() {
        // Starting the rt server and data collecting are on by default, while recreating the
        // database at startup is off.
        return reader.readBoolean(PREFIX + START_RT_SERVER, true);
    }

    @Override
    @Nullable
    public String dbUrl() {
        return reader.readString(PREFIX + DB_JDBC_URL, null);
    }

    @Override
    @Nullable
    public String dbUserName() {
        return reader.readString(PREFIX + DB_USERNAME, null);
    }

    @Override
    @Nullable
    public String dbPassword() {
        return reader.readString(PREFIX + DB_PASSWORD, null);
    }

    @Override
    public boolean dataCollectingEnabled() {
        return reader.readBoolean(PREFIX + DATA_COLLECTING_ENABLED, true);
    }

    @Override
    public boolean recreateOnStartup() {
        return reader.readBoolean(PREFIX + DB_RECREATE_ON_STARTUP, false);
    }

    @Override
    public long configurationUpdateDelay() {
        // Unlike the other keys, this one is read without PREFIX; the default 1000 * 60 * 30 is
        // 1,800,000, computed as an int and widened to long without overflow.
        return reader.readLong(CONFIGURATION_UPDATE_DELAY, 1000 * 60 * 30);
    }    
}
