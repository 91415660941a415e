/*
 * Top-level configuration contract: product, server type, key directories and base URL, plus one
 * accessor for each area-specific sub-configuration. ConfigurationDumper prints the methods
 * returning plain values as properties and recurses into those whose return type name ends in
 * Configuration, such as database and ui, naming each nested block after its getter.
 */
package com.cydevia.core.config;

import java.io.File;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public interface IConfiguration {

    @NotNull
    Product getProduct();

    @NotNull
    ServerType getServerType();

    @NotNull
    File getWorkspaceDir();

    @NotNull
    File getWorkDir();

    @NotNull
    File getLicenseDir();

    @NotNull
    File getHomeDir();

    @NotNull
    URL getBaseURL();

    boolean isWindows();

    @NotNull
    String repo();

    @NotNull
    File externalPropertyFile();

    @NotNull
    ISecurityConfiguration security();

    @NotNull
    IUserManagementConfiguration userManagement();

    @NotNull
    IDatabaseConfiguration database();

    @NotNull
    IUiConfiguration ui();

    @NotNull
    IPlatformConfiguration platform();

    @NotNull
    IRepositoryConfiguration repository();

    @NotNull
    IRepositoryBrowserConfiguration repoBrowser();

    @NotNull
    IPlanConfiguration plan();

    @NotNull
    IScriptingConfiguration scripting();

    @NotNull
    IClusteringConfiguration clustering();

    @NotNull
    IOslcConfiguration oslc();

    @NotNull
    IConnectorsConfiguration connectors();

    @NotNull
    IRtConfiguration rt();
}
