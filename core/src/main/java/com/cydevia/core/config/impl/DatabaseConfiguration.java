/*
 * Implements the database settings as reads of system values, each with a fixed default.
 * numOfBitsForRevision is the only getter that checks its value, throwing IllegalArgumentException
 * when it lies outside 8 to 56.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IDatabaseConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Database settings under the com.cydevia.platform.sql. prefix. Each call reads again through
 * SystemValueReader; nothing is cached here.
 */
public class DatabaseConfiguration implements IDatabaseConfiguration {

    private static final String PREFIX = "com.cydevia.platform.sql.";

    /**
     * Every getter reads through this one reader, taken when the object is built.
     */
    @NotNull
    private final SystemValueReader reader = SystemValueReader.getInstance();

    @Override
    @Nullable
    public String externalUserPassword() {
        // A null default lets this return null, which the Nullable contract allows; the same holds
        // for the other getters passing null.
        return reader.readString(PREFIX + "externalUserPassword", null);
    }

    @Override
    @Nullable
    public String roUserPassword() {
        return reader.readString(PREFIX + "roUserPassword", null);
    }

    @Override
    @Nullable
    public String adminUserPassword() {
        // The only password getter with a non-null default; ConfigurationDumper still masks its
        // value because the name contains password.
        return reader.readString(PREFIX + "adminUserPassword", "ADMIN_PASSWORD_PLACEHOLDER");
    }

    @Override
    @Nullable
    public String tcpPort() {
        return reader.readString(PREFIX + "tcpPort", null);
    }

    @Override
    @Nullable
    public String pgPort() {
        return reader.readString(PREFIX + "pgPort", null);
    }

    @Override
    public boolean mvStore() {
        // Every boolean here defaults to false, so an unset key leaves the option off.
        return reader.readBoolean(PREFIX + "mvStore", false);
    }

    @Override
    public String internalPG() {
        // Read from com.cydevia.platform.internalPG, outside the sql prefix.
        return reader.readString("com.cydevia.platform.internalPG", null);
    }

    @Override
    public boolean useBothDBs() {
        // The key differs from the method name: the flag is read from
        // com.cydevia.platform.sql.useH2AndPostgres.
        return reader.readBoolean(PREFIX + "useH2AndPostgres", false);
    }

    @Override
    @Nullable
    public String internalHeadDBUrl() {
        return reader.readString(PREFIX + "internalDB.head.url", null);
    }

    @Override
    @Nullable
    public String internalHistoricalDBUrl() {
        return reader.readString(PREFIX + "internalDB.historical.url", null);
    }

    @Override
    public boolean refreshEnumsInDataPreloading() {
        return reader.readBoolean(PREFIX + "refreshEnumsInDataPreloading", false);
    }

    @Override
    public boolean h2CompatibilityMode() {
        return reader.readBoolean(PREFIX + "h2CompatibilityMode", false);
    }

    @Override
    public boolean useStringPKs() {
        return reader.readBoolean(PREFIX + "useStringPKs", false);
    }

    @Override
    public int numOfBitsForRevision() {
        String prop = PREFIX + "numOfBitsForRevision";
        int n = reader.readInt(prop, 28);
        // The bounds are inclusive: 8 and 56 pass, while 7 and 57 throw; the default 28 passes.
        // The check runs on every call, not once.
        if (n < 8 || n > 56) {
            // In a ConfigurationDumper run this arrives as an InvocationTargetException, so the
            // dump block covering this object becomes Dump failed.
            throw new IllegalArgumentException(prop + " must be between 8 and 56");
        }
        return n;
    }

    @Override
    public boolean useNewStructTables() {
        return reader.readBoolean(PREFIX + "useNewStructTables", false);
    }
}
