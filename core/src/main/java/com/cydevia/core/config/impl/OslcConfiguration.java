/*
 * Reads the OSLC integration switches and the optional secure vault location through the shared
 * SystemValueReader, fetching each value again on every call. Three of the provider and mode flags
 * default to off, while the change-management provider flag defaults to on.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.config.IOslcConfiguration;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcConfiguration implements IOslcConfiguration {

    @NotNull private static final String OSLC_SECURE_VAULT_PROPERTY = "com.siemens.cydevia.oslc.secureVault";
    @NotNull private static final String OSLC_RM_PROVIDER_PROPERTY = "com.siemens.cydevia.oslc.rmProvider.enabled";
    @NotNull private static final String OSLC_CM_PROVIDER_PROPERTY = "com.siemens.cydevia.oslc.cmProvider.enabled";
    @NotNull private static final String TEAMCENTER_CORE_PROVIDER_PROPERTY = "com.siemens.cydevia.oslc.coreTeamcenterProvider.enabled";
    @NotNull private static final String ENUM_FIELDS_DATA_IN_RESOURCE_COMPLEX_MODE_ENABLED_PROPERTY = "com.siemens.cydevia.oslc.enumFieldsDataComplexMode.enabled";

    @NotNull private final SystemValueReader reader = SystemValueReader.getInstance();

    @Override
    @Nullable
    public File secureVault() {
        // Passing null as the default lets an unset key come back as null, which is returned in
        // place of a File, so callers must handle a missing vault.
        String vaultPath = reader.readString(OSLC_SECURE_VAULT_PROPERTY, null);
        return vaultPath != null ? new File(vaultPath) : null;
    }

    @Override
    public boolean rmProvider() {
        return reader.readBoolean(OSLC_RM_PROVIDER_PROPERTY, false);
    }

    @Override
    public boolean cmProvider() {
        // Unlike the other flags here, this one stays on unless its key is set to false.
        return reader.readBoolean(OSLC_CM_PROVIDER_PROPERTY, true);
    }

    @Override
    public boolean coreTeamcenterProvider() {
        return reader.readBoolean(TEAMCENTER_CORE_PROVIDER_PROPERTY, false);
    }

    @Override
    public boolean enumFieldsDataComplexModeEnabled() {
        return reader.readBoolean(ENUM_FIELDS_DATA_IN_RESOURCE_COMPLEX_MODE_ENABLED_PROPERTY, false);
    }

}
