/*
 * Serves as the root configuration object. A few values come straight from JVM system properties
 * or boot-time helpers, others go through the SystemValueReader singleton, and each area such as
 * security, database or platform is handed to its own configuration class. Every area getter
 * builds a new instance on each call, so this class caches no values, and the only state it holds
 * is the reader reference. Most file and URL getters fail when they are called, not at
 * construction, if their property is unset or malformed.
 */
package com.cydevia.core.config.impl;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.config.IClusteringConfiguration;
import com.cydevia.core.config.IConfiguration;
import com.cydevia.core.config.IConnectorsConfiguration;
import com.cydevia.core.config.IDatabaseConfiguration;
import com.cydevia.core.config.IOslcConfiguration;
import com.cydevia.core.config.IPlanConfiguration;
import com.cydevia.core.config.IPlatformConfiguration;
import com.cydevia.core.config.IRepositoryBrowserConfiguration;
import com.cydevia.core.config.IRepositoryConfiguration;
import com.cydevia.core.config.IRtConfiguration;
import com.cydevia.core.config.IScriptingConfiguration;
import com.cydevia.core.config.ISecurityConfiguration;
import com.cydevia.core.config.IUiConfiguration;
import com.cydevia.core.config.IUserManagementConfiguration;
import com.cydevia.core.config.Product;
import com.cydevia.core.config.ServerType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DefaultConfiguration implements IConfiguration {

    @NotNull
    private Logger log = Logger.getLogger(DefaultConfiguration.class);

    @NotNull
    private final SystemValueReader reader;

    /**
     * The reader is assigned before the debug dump because the dump receives this object while the
     * constructor is still running, so any getter backed by the reader must already find it set.
     * The dump text is built only when debug logging is on.
     */
    public DefaultConfiguration() {
        this.reader = SystemValueReader.getInstance();
        if (log.isDebugEnabled()) {
            log.debug(new ConfigurationDumper(this).dump());
        }
    }

    @Override
    @NotNull
    public Product getProduct() {
        // A null product id means boot has not supplied one, and the method throws rather than
        // return null, which keeps its NotNull contract.
        String productId = BootPlugin.getCydeviaProductId();
        if (productId == null) {
            throw new RuntimeException("current product is unknown");
        } else {
            return Product.forId(productId);
        }
    }

    @Override
    @NotNull
    public ServerType getServerType() {
        // Coordinator is tested first, so a process for which both flags are true reports
        // COORDINATOR; only when neither holds is it STANDALONE.
        if (CydeviaProperties.isCoordinator()) {
            return ServerType.COORDINATOR;
        } else if (CydeviaProperties.isClusterNode()) {
            return ServerType.NODE;
        } else {
            return ServerType.STANDALONE;
        }
    }

    @Override
    @NotNull
    public File getWorkspaceDir() {
        // The property must be set before the call: System.getProperty returns null otherwise, and
        // the File constructor then throws NullPointerException.
        return new File(System.getProperty("com.cydevia.workspace"));
    }

    @Override
    @NotNull
    public File getWorkDir() {
        return reader.readFile("workDir");
    }

    @Override
    @NotNull
    public File getLicenseDir() {
        // Same as the workspace dir: an unset com.cydevia.licenseDir throws NullPointerException.
        return new File(System.getProperty("com.cydevia.licenseDir"));
    }

    @Override
    @NotNull
    public URL getBaseURL() {
        try {
            // A malformed base.url is rethrown wrapped in an unchecked RuntimeException, so
            // callers never handle MalformedURLException.
            return new URL(System.getProperty("base.url"));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isWindows() {
        String osName = System.getProperty("os.name");
        // The prefix test ignores case and tolerates a missing property: for example "Windows
        // Server" gives true, while null or "Linux" gives false.
        if (osName != null && osName.toLowerCase().startsWith("windows")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    @NotNull
    public String repo() {
        return reader.readString("repo");
    }

    @Override
    @NotNull
    public ISecurityConfiguration security() {
        return new SecurityConfiguration();
    }

    @Override
    @NotNull
    public IUserManagementConfiguration userManagement() {
        return new UserManagementConfiguration();
    }

    @Override
    @NotNull
    public IDatabaseConfiguration database() {
        return new DatabaseConfiguration();
    }

    @Override
    @NotNull
    public IRepositoryBrowserConfiguration repoBrowser() {
        return new RepositoryBrowserConfiguration();
    }

    @Override
    @NotNull
    public IUiConfiguration ui() {
        return new UiConfiguration();
    }

    @Override
    @NotNull
    public IPlatformConfiguration platform() {
        return new PlatformConfiguration();
    }

    @Override
    @NotNull
    public IRepositoryConfiguration repository() {
        return new RepositoryConfiguration();
    }

    @Override
    @NotNull
    public File getHomeDir() {
        return reader.readFile("com.cydevia.home");
    }

    @Override
    @NotNull
    public IPlanConfiguration plan() {
        return new PlanConfiguration();
    }

    @Override
    @NotNull
    public IScriptingConfiguration scripting() {
        return new ScriptingConfiguration();
    }

    @Override
    @NotNull
    public IClusteringConfiguration clustering() {
        return new ClusteringConfiguration();
    }

    @Override
    @NotNull
    public IOslcConfiguration oslc() {
        return new OslcConfiguration();
    }

    @Override
    @NotNull
    public IConnectorsConfiguration connectors() {
        return new ConnectorsConfiguration();
    }

    @Override
    @NotNull
    public File externalPropertyFile() {
        return reader.readFile("com.cydevia.propertyFile");
    }

    @Override
    @NotNull
    public IRtConfiguration rt() {
        return new RtConfiguration();
    }

}
