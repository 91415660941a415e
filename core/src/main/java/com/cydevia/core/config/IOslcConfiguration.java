/*
 * OSLC settings: an optional secure vault file and flags for which providers and modes are on.
 */
package com.cydevia.core.config;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public interface IOslcConfiguration {

    @Nullable
    File secureVault();

    boolean rmProvider();

    boolean cmProvider();

    boolean coreTeamcenterProvider();

    boolean enumFieldsDataComplexModeEnabled();
}
