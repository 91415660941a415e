/*
 * Holds the plugin's single instance, a settings store for each application, and the product and
 * version details shared across the process. Settings load lazily on the first getSettings call.
 * They come from the saved copy in the plugin's state location if there is one, otherwise from a
 * default file in the install directory, and they are written back to the state location on
 * shutdown. Each application gets its own section, named by its app id. The version and product
 * fields are static and stay null until their setters run. The product checks compare the stored
 * id with three known ids.
 */
package com.cydevia.core.boot;

import com.cydevia.core.boot.impl.AppLaunchersManager;
import com.cydevia.core.util.settings.ISettings;
import com.cydevia.core.util.settings.XMLSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Plugin;
import org.jetbrains.annotations.NotNull;

public class BootPlugin extends Plugin {

    public static final String ID = "com.cydevia.core.boot";
    public static final String PRODUCT_REQUIREMENTS = "com.cydevia.requirements";
    public static final String PRODUCT_QA = "com.cydevia.qa";
    public static final String PRODUCT_ALM = "com.cydevia.alm";

    @NotNull
    private static final String INTERNAL_PROPERTY_FILENAME = "cydevia-internal.properties";
    private static Logger log = Logger.getLogger(BootPlugin.class);

    /**
     * Set by the constructor, so getDefault returns null until the platform has created the
     * plugin.
     */
    private static BootPlugin instance;

    public BootPlugin(IPluginDescriptor descriptor) {
        super(descriptor);
        BootPlugin.instance = this;
    }

    public static BootPlugin getDefault() {
        return instance;
    }

    /**
     * Reads the key from the plugin descriptor's resource bundle; defaultValue is returned only
     * when the key is missing.
     */
    public String getResourceString(String key, String defaultValue) {
        try {
            return getDescriptor().getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    public ISettings getSettings(String appId) {
        return getSettings(appId, true);
    }

    /**
     * Finds the section named appId under the root. If it is absent, a new section is added when
     * create is true; otherwise null is returned.
     */
    public ISettings getSettings(String appId, boolean create) {
        ISettings section = getSettings().getSection(appId);
        if (section == null && create) {
            section = getSettings().addNewSection(appId);
        }
        return section;
    }

    /**
     * Stays null until getSettings first loads it, which lets saveSettings skip writing when
     * settings were never requested.
     */
    private ISettings settings = null;

    public ISettings getSettings() {
        if (settings == null) {
            loadSettings();
        }
        return settings;
    }

    public void saveSettings() {
        if (settings == null) {
            return; // nothing to save
        }
        // This is the same path that loadSettings checks first, so saved changes take precedence
        // over the shipped default on the next load.
        String filepath = getStateLocation().append(FN_SETTINGS).toOSString();
        try {
            settings.save(filepath);
        } catch (IOException e1) {
            // A failed write is only logged; the in-memory settings are kept.
            log.warn("Failed to save settings: " + filepath);
        }
    }

    private static final String FN_SETTINGS = "launcher_settings.xml";

    private static final String SETTINGS_ROOT = "Launcher";

    @SuppressWarnings("resource")
    protected void loadSettings() {
        // Assigned before any read, so every return path leaves settings non-null, possibly empty,
        // including the early return on a malformed URL.
        settings = new XMLSettings(SETTINGS_ROOT);
        String filepath = getStateLocation().append(FN_SETTINGS).toOSString();
        File file = new File(filepath);
        if (file.exists()) {
            try {
                settings.load(filepath);
            } catch (IOException e) {
                // the state file exists but load fails
                settings = new XMLSettings(SETTINGS_ROOT);
            }
        } else {
            // With no saved state yet, this falls back to the default file in the plugin's install
            // directory and reads it as UTF-8.
            URL baseURL = getDescriptor().getInstallURL();
            URL dsURL = null;
            try {
                dsURL = new URL(baseURL, FN_SETTINGS);
            } catch (MalformedURLException e) {
                return;
            }
            InputStream is = null;
            try {
                is = dsURL.openStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                settings.load(reader);
            } catch (IOException e) {
                log.warn("Failed to load settings (using empty instead): " + dsURL);
                // A fresh root replaces an object that a failed read may have partly filled, so
                // failure gives empty settings.
                settings = new XMLSettings(SETTINGS_ROOT);
            } finally {
                try {
                    // is stays null when openStream fails, so the stream is closed only if it was
                    // actually opened.
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    log.warn("Problems while loading settings: " + dsURL, e);
                }
            }
        }
    }

    @Override
    public void shutdown() throws CoreException {
        super.shutdown();
        // Settings are written after the superclass shutdown, and a save failure is logged rather
        // than thrown.
        saveSettings();
    }

    /**
     * Platform version.
     */
    private static String cydeviaVersionName = null;
    /**
     * These fields are static and shared process-wide. Each stays null until its setter runs and
     * is never null after that, because every setter maps null to an empty string.
     */
    private static String cydeviaVersion = null;
    private static String cydeviaBuildNumber = null;

    public static String getCydeviaVersionName() {
        return cydeviaVersionName;
    }

    public static String getCydeviaVersion() {
        return cydeviaVersion;
    }

    public static String getCydeviaBuildNumber() {
        return cydeviaBuildNumber;
    }

    public static void setCydeviaVersion(String cydeviaVersion) {
        BootPlugin.cydeviaVersion = cydeviaVersion != null ? cydeviaVersion : "";
    }

    public static void setCydeviaVersionName(String cydeviaVersionName) {
        BootPlugin.cydeviaVersionName = cydeviaVersionName != null ? cydeviaVersionName : "";
    }

    public static void setCydeviaBuildNumber(String cydeviaBuildNumber) {
        BootPlugin.cydeviaBuildNumber = cydeviaBuildNumber != null ? cydeviaBuildNumber : "";
    }

    private static String cydeviaProductId = null;

    public static void setCydeviaProductId(String productId) {
        cydeviaProductId = productId != null ? productId : "";
    }

    public static String getCydeviaProductId() {
        return cydeviaProductId;
    }

    private static String cydeviaProductName = null;
    private static String cydeviaProductNameHtml = null;

    public static void setCydeviaProductName(String productName) {
        cydeviaProductName = productName != null ? productName : "";
        // replaceAll takes a regular expression, and "Cydevia" has no special characters, so it
        // matches literally. Every occurrence gets a registered-mark superscript, and a trademark
        // superscript is appended once at the end. For example, "Cydevia ALM" becomes
        // "Cydevia<sup ...>&#174;</sup> ALM<sup ...>&#8482;</sup>".
        cydeviaProductNameHtml = cydeviaProductName.replaceAll("Cydevia", "Cydevia<sup style=\"line-height: 0;\">&#174;</sup>");
        cydeviaProductNameHtml += "<sup style=\"line-height: 0;\">&#8482;</sup>";
    }

    public static String getCydeviaProductName() {
        return cydeviaProductName;
    }

    public static String getCydeviaProductNameHtml() {
        return cydeviaProductNameHtml;
    }

    /**
     * equals is called on the constant, so an unset (null) product id makes all three checks
     * return false.
     */
    public static boolean isRequirements() {
        return PRODUCT_REQUIREMENTS.equals(getCydeviaProductId());
    }

    public static boolean isQA() {
        return PRODUCT_QA.equals(getCydeviaProductId());
    }

    public static boolean isALM() {
        return PRODUCT_ALM.equals(getCydeviaProductId());
    }

    public static String getCydeviaProductLink() {
        // The key is "productLink." plus the id, e.g. "productLink.com.cydevia.alm". With no id
        // set the key ends in "null". Returns null when the property is absent.
        return System.getProperty("productLink." + getCydeviaProductId());
    }

    @NotNull
    public static Properties readInternalProperties() throws IOException {
        Properties internalProperties = new Properties();
        // The name has no leading slash, so Class.getResourceAsStream resolves it in
        // AppLaunchersManager's package on the classpath. try-with-resources closes the stream
        // even if loading throws.
        try (InputStream in = AppLaunchersManager.class.getResourceAsStream(INTERNAL_PROPERTY_FILENAME)) {
            internalProperties.load(in);
        }
        return internalProperties;
    }
}
