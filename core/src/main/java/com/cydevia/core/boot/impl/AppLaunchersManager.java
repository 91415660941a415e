/*
 * Starts the platform application. run resolves the home folder and property-file paths, picks a
 * log4j context, and publishes paths and merged property files as system properties. It then
 * writes a pid file and locks the workspace. Only with the lock held does it index appLaunchers
 * extensions by appId, read the id from com.cydevia.application, create that extension's
 * application and launcher, and pass the arguments to launcher.launch, whose result becomes the
 * return value. System properties are the shared state: later steps read what earlier ones set.
 * Entries from the property files never replace a system property already set.
 */
package com.cydevia.core.boot.impl;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.boot.IAppLauncher;
import com.cydevia.core.boot.IApplication;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.properties.PropertiesResolver;
import com.cydevia.core.util.variables.ObjectHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.plugin.Log4jPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * This class is responsible for the following actions:
 * <ol>
 * <li>load <code>appLaucher</code> and <code>applications</code> extensions</li>
 * <li>extract with which application we should run and which launcher we should
 * use</li>
 * <li>launch application</li>
 * <li>interpret return code</li>
 * </ol>
 * 
 */
public class AppLaunchersManager implements IPlatformRunnable {

   /**
    * Stays null until initLogging assigns it, so no method may log before that call.
    */
   private Logger log;
   /**
    * Absolute home folder set by initBasicProperties. It roots the configuration, extensions,
    * product file and default multi-instance paths.
    */
   private String homePath;
   /**
    * Read twice: by initLogging, which needs the file to exist, and as the starting external
    * property file in mergeCydeviaProperties.
    */
   private String normalPropertiesPath;

   /**
    * Log4jPlugin.configure receives the constant's name, so renaming a constant changes the
    * context string it gets.
    */
   private enum LoggingContext {
      STANDALONE, NODE, COORDINATOR
   };

   // Extension names
   private static final String EXT_APP_LAUNCHERS = "appLaunchers";

   // element names
   private static final String ELMNT_LAUNCHER = "launcher";
   private static final String ELMNT_APP = "application";

   // attributies names
   private static final String ATTR_CLASS_NAME = "className";
   /**
    * Attribute of the application element; its value is the key under which readExtPoint stores
    * each extension.
    */
   private static final String ATTR_APPID = "appId";

   // system property keys
   private static final String HOME_DIR_KEY = "com.cydevia.home";
   private static final String ROOT_DIR_KEY = "com.cydevia.root";
   private static final String CONFIG_DIR_KEY = "com.cydevia.config";
   /**
    * Read by initLogging, both multi-instance helpers and run. handleOldMultirepositorySupport may
    * rewrite it to the coordinator id before run reads it.
    */
   private static final String APPLICATION_KEY = "com.cydevia.application";

   /**
    * Folder which contains cydevia
    * configuration.
    */
   private static final String CYDEVIA_CONFIGURATION_DIR = "configuration";

   /**
    * Folder with cydevia extension directories
    */
   private static final String CYDEVIA_EXTENSIONS_DIR = "extensions";

   /**
    * Prefix of cydevia patch names
    */
   private static final String PATCH_PREFIX = "patch_";

   // Extension registry
   private final Map<String, IExtension> extensions = new HashMap<String, IExtension>();
   /**
    * Filled together by readExtension for one appId at a time. A value can be null when the
    * extension has no element of that kind.
    */
   private final Map<String, IAppLauncher> launchers = new HashMap<String, IAppLauncher>();
   private final Map<String, IApplication> apps = new HashMap<String, IApplication>();

   // Applications
   private static final String SERVER_APP = "cydevia.server";
   /**
    * Selected by the legacy multi-instance path or by the application property; it also selects
    * the COORDINATOR logging context.
    */
   private static final String COORDINATOR_APP = "cydevia.coordinator";

   // old multi-repository property
   public static final String PROP_OLD_MULTIREPOSITORY_ENABLED = "multi-instance.enabled";
   /**
    * Name of the enable switch, read from the command line and from _controller.properties; the
    * autostart key is not read in this class.
    */
   public static final String PROP_OLD_MULTIREPOSITORY_AUTOSTART_SLAVES = "autostart.instances";

   // @see org.eclipse.core.runtime.IPlatformRunnable
   public Object run(Object argsObj) throws Exception {
      // Order matters. Logging needs normalPropertiesPath from initBasicProperties, and
      // createPidFile reads com.cydevia.workspace, which loadProperties sets. Until initLogging
      // runs, log is null.
      initBasicProperties();
      // Must follow initBasicProperties, since it reads normalPropertiesPath, and must precede
      // every log call.
      initLogging();
      log.info("Launchers manager started...");
      loadProperties();
      createPidFile();

      // Only one process may run per workspace; nothing below except the final log line runs
      // without this lock.
      boolean workspaceLocked = false;
      Location instanceLoc = Platform.getInstanceLocation();
      File workspace = new File(instanceLoc.getURL().getFile());
      log.info("Workspace location: " + workspace.getAbsolutePath());
      try {
         // lock() returns false when another holder has the lock, and throws IOException when the
         // lock file cannot be created; both lead to the banner below.
         if (instanceLoc.lock()) {
            workspaceLocked = true;
            log.info("Workspace lock acquired");
         } else {
            log.error("Workspace lock could not be acquired");
         }
      } catch (IOException e) {
         workspaceLocked = false;
         log.error("Workspace lock could not be acquired", e);
      }
      // The lock file path is shown only as a hint; the lock acquired above is released by the
      // platform, not here.
      if (!workspaceLocked) {
         File lockFile = new File(workspace, ".metadata/.lock");
         log.error("\n*******************************************************************\n" + " CYDEVIA IS ALREADY RUNNING!\n"
                  + " Only one Cydevia instance can be started in a single workspace.\n"
                  + " If you think that Cydevia is not running, try to delete workspace\n" + " lock file '" + lockFile.getAbsolutePath() + "' if it exists"
                  + "\n and make sure that Cydevia has write permission to workspace" + "\n folder '" + workspace.getAbsolutePath() + "'." + "\n TERMINATING"
                  + "\n*******************************************************************");
      }

      // Stays EXIT_OK unless a launcher returns something else, so an unlocked workspace ends with
      // a normal exit code.
      Object returnValue = IPlatformRunnable.EXIT_OK;
      if (workspaceLocked) {
         String[] args = null;
         // Anything other than a String array, null included, is replaced by an empty array rather
         // than rejected.
         if (argsObj instanceof String[]) {
            args = (String[]) argsObj;
         } else {
            String arg = (argsObj == null) ? "null" : argsObj.getClass().getName();
            log.warn("Unknown arguments type: " + arg + ". Using empty set of arguments!");
            args = new String[0];
         }

         // Read application contributions
         try {
            // Any exception here, such as the extension point being absent, ends the run before an
            // application id is even read.
            readExtPoint();
         } catch (Exception e) {
            log.error("Failed to read application contributions, exiting...", e);
            logFinish();
            return IPlatformRunnable.EXIT_OK;
         }
         // A registry without contributions is treated like a read failure: logged, then EXIT_OK.
         if (extensions.keySet().isEmpty()) {
            log.error("No application contributions found, exiting...");
            logFinish();
            return IPlatformRunnable.EXIT_OK;
         }
         log.info("Found applications: " + extensions.keySet());

         // Read only after loadProperties, so the id can come from the command line, from a merged
         // property file, or from the coordinator switch made for legacy multi-instance setups.
         String appId = System.getProperty(APPLICATION_KEY);
         if (appId == null) {
            throw new RuntimeException("No application id specified. Fix it in cydevia-internal.properties file!");
         }
         log.info("Starting application: " + appId);

         // get app and applauncher
         IAppLauncher launcher = null;
         IApplication app = null;
         try {
            // The first lookup reads the extension and fills both maps, so the second lookup is a
            // plain map hit.
            launcher = getAppLauncher(appId);
            app = getApplication(appId);
         } catch (Exception e) {
            log.error("Reading application extension failed", e);
            launcher = null;
            app = null;
         }
         // A null here means the extension lacks an application or launcher element, or reading it
         // threw.
         if ((launcher != null) && (app != null)) {
            log.info("Application extension successfully read");
            try {
               // The launcher owns the application's whole lifetime; its result is returned to the
               // platform, for example EXIT_RESTART to request a restart.
               returnValue = launcher.launch(args, appId, app);
               logReturnValue(returnValue);
            } catch (Exception e) {
               log.error("Application finished with error", e);
               // Launch errors are logged but reported to the platform as a normal exit.
               returnValue = IPlatformRunnable.EXIT_OK;
            }
         } else {
            log.error("Application extension is corrupted, exiting...");
            returnValue = IPlatformRunnable.EXIT_OK;
         }
         try {
            // Reached only when the workspace was locked, whether or not the application started.
            Platform.endSplash();
         } catch (Exception e) {
            log.error("Error while taking down splash", e);

         }
      }
      logFinish();
      return returnValue;
   }

   /**
    * Uses only the Platform and system properties, because logging is not configured yet when it
    * runs.
    */
   private void initBasicProperties() {
      // The home folder defaults to the install location. The properties file defaults to
      // configuration/cydevia.properties under home.
      homePath = System.getProperty(HOME_DIR_KEY);
      if (homePath == null) {
         homePath = Platform.getInstallLocation().getURL().getPath();
      }
      // For example an install URL path "/opt/cydevia/" becomes "/opt/cydevia".
      homePath = removeSlashes(homePath);
      normalPropertiesPath = System.getProperty("com.cydevia.propertyFile");
      if (normalPropertiesPath == null) {
         // With home "/opt/cydevia" this gives "/opt/cydevia/configuration/cydevia.properties".
         normalPropertiesPath = homePath + "/" + CYDEVIA_CONFIGURATION_DIR + "/" + "cydevia.properties";
      }
   }

   /**
    * The legacy multi-instance check decides first. Otherwise the property file decides:
    * COORDINATOR when the application is the coordinator, then NODE when a nodeId is set.
    * STANDALONE is the fallback.
    */
   private void initLogging() {
      LoggingContext context = null;
      try {
         context = handleOldMultirepositorySupportLoggingContext();
         if (context == null) {
            Properties externalProperties = new Properties();
            File cydeviaPropertiesFile = new File(normalPropertiesPath);
            // A missing file throws FileNotFoundException, which lands in the IOException catch
            // and selects STANDALONE; output goes to System.err because log4j is not set up yet.
            FileInputStream in = new FileInputStream(cydeviaPropertiesFile);
            externalProperties.load(in);
            in.close();

            // A system property wins over the file value; the file is read here only to choose the
            // context.
            String application = System.getProperty(APPLICATION_KEY, externalProperties.getProperty(APPLICATION_KEY));
            if (COORDINATOR_APP.equals(application)) {
               context = LoggingContext.COORDINATOR;
            }

            // Checked after the coordinator test, so a nodeId switches even a coordinator to NODE.
            String nodeId = System.getProperty("com.cydevia.nodeId", externalProperties.getProperty("com.cydevia.nodeId"));
            if (nodeId != null) {
               context = LoggingContext.NODE;
            }
         }
         if (context == null) {
            context = LoggingContext.STANDALONE;
         }
      } catch (IOException e) {
         e.printStackTrace();
         context = LoggingContext.STANDALONE;
         System.err.println("Unable to determine logging context, will use " + context);
      }
      // The configuration has to exist before the logger is fetched so the logger uses the chosen
      // context.
      Log4jPlugin.getDefault().configure(context.toString());
      log = Logger.getLogger(AppLaunchersManager.class);
      log.info("Using logging context " + context);
   }

   /**
    * Needs com.cydevia.workspace, which loadProperties always sets; the pid file goes into the
    * workspace .metadata folder.
    */
   private void createPidFile() {
      try {
         File pidFile = new File(new File(System.getProperty("com.cydevia.workspace"), ".metadata"), "server.pid");
         String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
         // The runtime name is expected in pid@host form, for example "12345@myhost" gives
         // "12345".
         String pid = nameOfRunningVM.substring(0, nameOfRunningVM.indexOf('@'));
         FileHelper.writeString(pidFile, pid);
         // The file is removed only when the JVM exits normally; a killed process leaves it
         // behind.
         pidFile.deleteOnExit();
      } catch (IOException e) {
         log.error("Unable to create process id file " + e);
      }
   }

   /**
    * Publishes the home, root, workspace and config folders as system properties in that order,
    * merges the property files, and sets the content-types table. It then logs host, product,
    * patches and extensions. Command-line values for the folders are kept but normalised.
    */
   private void loadProperties() {
      // home
      System.setProperty(HOME_DIR_KEY, homePath);
      log.info("Using home directory " + homePath);

      // root
      File homePathFile = new File(homePath);
      // Defaults to the canonical parent of home, for example home "/opt/cydevia/server" gives
      // root "/opt/cydevia".
      String rootPath = System.getProperty(ROOT_DIR_KEY);
      if (rootPath == null) {
         try {
            File rootPathFile = homePathFile.getParentFile();
            rootPath = rootPathFile.getCanonicalPath();
         } catch (IOException e) {
            if (log.isDebugEnabled()) {
               log.debug("Failed to parse root path.", e);
            }
            // Rethrown unchecked, so run ends here before the pid file or the workspace lock.
            throw new RuntimeException(e);
         }
      }

      rootPath = removeSlashes(rootPath);

      String separator = System.getProperty("file.separator");
      // Only the root path gets forward slashes on Windows, for example "C:\Cydevia" becomes
      // "C:/Cydevia". The regex "\\\\" matches one backslash.
      if (separator.equals("\\")) {
         rootPath = rootPath.replaceAll("\\\\", "/");
      }

      System.setProperty(ROOT_DIR_KEY, rootPath);
      log.info("Using root directory " + rootPath);

      // workspace
      String wsPath = System.getProperty("com.cydevia.workspace");
      if (wsPath == null) {
         // Same instance location that run later locks, unless com.cydevia.workspace was given
         // explicitly.
         wsPath = Platform.getInstanceLocation().getURL().getPath();
      }

      wsPath = removeSlashes(wsPath);

      System.setProperty("com.cydevia.workspace", wsPath);
      log.info("Using workspace directory " + wsPath);

      // configuration
      String configPath = System.getProperty(CONFIG_DIR_KEY);
      if (configPath == null) {
         configPath = Platform.getConfigurationLocation().getURL().getPath();
      }

      configPath = removeSlashes(configPath);

      System.setProperty(CONFIG_DIR_KEY, configPath);
      log.info("Using config directory " + configPath);

      // loading cydevia properties
      try {
         // A failure is only logged; boot goes on with whatever system properties already exist,
         // including any partly applied merge.
         mergeCydeviaProperties(homePath);
      } catch (Exception e) {
         log.error("Unable to prepare properties", e);
      }

      // content types
      String contentTypesProps = System.getProperty("content.types.user.table");
      // Set only when not given, pointing at content-types.properties inside the boot bundle.
      if (contentTypesProps == null) {
         String path = BundleHelper.getPath(BootPlugin.getDefault().getBundle().getSymbolicName(), "content-types.properties");
         System.setProperty("content.types.user.table", path);
      }

      // host
      try {
         InetAddress inetAddress = InetAddress.getLocalHost();
         log.info("Host: " + inetAddress.getHostName() + " (" + inetAddress.getHostAddress() + ")");
      } catch (UnknownHostException e) {
         log.info("Host: <unknown>");
      }

      // product
      String productVersion = null;
      String productVersionName = null;
      String productBuild = null;
      String productName = null;
      String productId = null;

      // Read in Properties format from the home folder; each key that is missing stays null.
      File productFile = new File(homePath, ".eclipseproduct");
      if (productFile.exists()) {
         InputStream in = null;
         try {
            in = new FileInputStream(productFile);
            Properties productProps = new Properties();
            productProps.load(in);
            productName = productProps.getProperty("name");
            productId = productProps.getProperty("id");
            productVersion = productProps.getProperty("version");
            productVersionName = productProps.getProperty("versionName");
            productBuild = productProps.getProperty("build");
         } catch (Exception e) {
            if (log.isDebugEnabled()) {
               log.debug("Failed to read product properties", e);
            }
         } finally {
            if (in != null) {
               try {
                  in.close();
               } catch (Exception e) {
                  // ignore
               }
            }
         }
      } else {
         log.debug("Product file not found: " + productFile.getAbsolutePath());
      }

      // Called even with null values, so BootPlugin always receives the outcome of this read.
      BootPlugin.setCydeviaVersion(productVersion);
      BootPlugin.setCydeviaVersionName(productVersionName);
      BootPlugin.setCydeviaBuildNumber(productBuild);
      BootPlugin.setCydeviaProductId(productId);
      BootPlugin.setCydeviaProductName(productName);

      if (productId != null) {
         log.info("Product: " + productId);
      } else {
         log.info("Product: <unknown>");
      }
      if (productVersion != null) {
         log.info("Version: " + productVersion);
      } else {
         log.info("Version: <unknown>");
      }
      if (productBuild != null) {
         log.info("Build: " + productBuild);
      } else {
         log.info("Build: <unknown>");
      }

      // Log installed patches

      String[] patches = null;
      String unknownPatchesReason = null;
      try {
         // Patches are entries in the configuration folder itself whose names start with patch_,
         // files and folders alike.
         File patchesDir = new File(homePath + "/" + CYDEVIA_CONFIGURATION_DIR);

         if (patchesDir.exists()) {
            List<String> patchesList = new ArrayList<String>();
            // If listFiles returns null, this loop throws and the catch below records the
            // exception class as the reason.
            for (File file : patchesDir.listFiles()) {
               String name = file.getName();
               if (name.startsWith(PATCH_PREFIX)) {
                  patchesList.add(name);
               }
            }
            patches = patchesList.toArray(new String[patchesList.size()]);
         } else {
            unknownPatchesReason = "directory not found: " + patchesDir.getAbsolutePath();
         }
      } catch (Exception e) {
         // For example "java.io.IOException - denied" when the message is not blank, or only the
         // class name otherwise.
         unknownPatchesReason = e.getClass().getName();
         if ((e.getMessage() != null) && (e.getMessage().trim().length() > 0)) {
            unknownPatchesReason += " - " + e.getMessage();
         }
      }

      if (patches != null) {
         if (patches.length > 0) {
            log.info("Patches: " + Arrays.asList(patches));
         } else {
            log.info("Patches: <none>");
         }
      } else {
         log.info("Patches: <unknown> (" + unknownPatchesReason + ")");
      }

      logExtensions(homePath);
   }

   /**
    * The local list hides the extensions field, so this method never touches the extension
    * registry map.
    */
   private void logExtensions(String homePath) {
      List<String> extensions = new ArrayList<String>();
      String problem = null;
      try {
         File extensionsDir = new File(homePath + "/" + CYDEVIA_EXTENSIONS_DIR);

         if (extensionsDir.isDirectory()) {
            File[] files = extensionsDir.listFiles();
            if (files != null) {
               for (File file : files) {
                  if (checkExtensionDir(file)) {
                     extensions.add(file.getName());
                  }
               }
            } else {
               problem = "failed to get directory content";
            }
         }
      } catch (Exception e) {
         problem = e.getClass().getName();
         if ((e.getMessage() != null) && (e.getMessage().trim().length() > 0)) {
            problem += " - " + e.getMessage();
         }
      }

      if (problem == null) {
         if (!extensions.isEmpty()) {
            log.info("Extensions: " + extensions);
         } else {
            log.info("Extensions: <none>");
         }
      } else {
         log.info("Extensions: <unknown> (" + problem + ")");

      }
   }

   /**
    * An extension counts only as a folder holding an eclipse subfolder. Plain files are skipped
    * silently; folders without the subfolder are warned about and skipped.
    */
   private boolean checkExtensionDir(File dir) {
      if (!dir.isDirectory()) {
         return false;
      }

      File subdir = new File(dir, "eclipse");
      if (!subdir.isDirectory()) {
         log.warn("missing subfolder 'eclipse' under extension directory: " + dir.getAbsolutePath());
         return false;
      }

      return true;
   }

   /**
    * Precedence from low to high is internal, shared, common, then external. A system property
    * that already exists beats all of them, for example a key set with -D on the command line
    * keeps that value.
    */
   private void mergeCydeviaProperties(String homePath) throws Exception {

      Properties externalProperties = new Properties();
      // load external properties
      log.info("Loading external properties ...");
      String externalPropFile = normalPropertiesPath;

      // if old multirepositoryis enabled, try to load requested application from master
      // properties file
      externalPropFile = handleOldMultirepositorySupport(homePath, externalPropFile);

      // Published so later code sees which file was actually used.
      System.setProperty("com.cydevia.propertyFile", externalPropFile);
      log.info("Using external property file " + externalPropFile);
      File cydeviaPropertiesFile = new File(externalPropFile);

      // A missing external file only warns; the external set stays empty and the other sources
      // still apply.
      if (!cydeviaPropertiesFile.exists()) {
         log.warn("Can't find external property file " + cydeviaPropertiesFile.getAbsolutePath());
      } else {
         try (FileInputStream in = new FileInputStream(cydeviaPropertiesFile)) {
            externalProperties.load(in);
         }
      }
      // shutdownPort=8005 yields controlPort=8005, replacing any controlPort in the same file; the
      // hostname pair below works the same way.
      if (externalProperties.getProperty("shutdownPort") != null) {
         externalProperties.setProperty("controlPort", externalProperties.getProperty("shutdownPort"));
      }
      if (externalProperties.getProperty("shutdownHostname") != null) {
         externalProperties.setProperty("controlHostname", externalProperties.getProperty("shutdownHostname"));
      }

      // load shared properties
      Properties sharedProperties = new Properties();
      // The command line wins over the external file for the shared folder location.
      String sharedDir = System.getProperty("com.cydevia.shared");
      if (sharedDir == null) {
         sharedDir = (String) externalProperties.get("com.cydevia.shared");
      }

      if (sharedDir != null) {
         // This must run before commonPropFile is read, because it may set
         // com.cydevia.commonPropertyFile to a file it found in the shared folder.
         sharedProperties = parseSharedProperties(sharedDir);
      }

      // load common properties file if set
      String commonPropFile = System.getProperty("com.cydevia.commonPropertyFile");
      Properties commonProperties = new Properties();

      if (commonPropFile != null) {
         File commonPropertiesFile = new File(commonPropFile);
         // A configured but missing common file is logged as an error, and the merge continues
         // without it.
         if (!commonPropertiesFile.exists()) {
            log.error("Can't find common property file " + commonPropertiesFile.getAbsolutePath());
         } else {
            try (FileInputStream in = new FileInputStream(commonPropertiesFile)) {
               commonProperties.load(in);
            }
            log.info("Using common property file " + commonPropertiesFile);
         }
      }

      // load internal properties
      log.info("Loading internal properties ...");
      Properties internalProperties;
      try {
         // A missing internal file gives an empty set rather than aborting the merge.
         internalProperties = BootPlugin.readInternalProperties();
      } catch (IOException e) {
         log.warn("Can't find internal properties file");
         internalProperties = new Properties();
      }

      // merge properties
      Properties merged = new Properties();
      merged.putAll(internalProperties);
      merged.putAll(sharedProperties);
      merged.putAll(commonProperties);
      // external properties override all other even if
      // shared dir is overriden at command line
      merged.putAll(externalProperties);

      // resolve reference keys
      PropertiesResolver.resolveReferenceKeys(merged);

      for (Object entryObj : merged.entrySet()) {
         // Properties loaded from files hold only String keys and values, and this cast depends on
         // that.
         Map.Entry<String, String> entry = (Map.Entry<String, String>) entryObj;
         String key = entry.getKey();
         // base.url is not copied into the system properties by this loop; it is passed only to
         // BaseUrlCleaner.
         if (key.equals("base.url")) {
            BaseUrlCleaner.removeDefaultPortFromBaseUrl(entry.getValue(), "base.url");
         } else {
            // Only missing keys are set, so a value given on the command line is never replaced.
            if (!System.getProperties().containsKey(key)) {
               // initialize system properties
               System.setProperty(key, entry.getValue());
            }
         }
      }
   }

   /**
    * Builds fixed data paths under the shared folder, for example "/mnt/shared" gives BIRDir
    * "/mnt/shared/data/BIR". As a side effect it may set com.cydevia.commonPropertyFile.
    */
   private Properties parseSharedProperties(String sharedDir) {
      Properties sharedProperties = new Properties();
      if (sharedDir != null) {
         log.info("Loading shared cluster properties ...");
         sharedDir = removeSlashes(sharedDir);
         sharedProperties.put("BIRDir", sharedDir + "/data/BIR");
         sharedProperties.put("RRDir", sharedDir + "/data/RR");
         sharedProperties.put("uiData", sharedDir + "/data/workspace/ui-data");
         sharedProperties.put("bfh.jobs.workdir", sharedDir + "/data/workspace/cydevia-data/jobs");
         sharedProperties.put("userAccountVault", sharedDir + "/data/workspace/user-account-vault");
         sharedProperties.put("index.activities", sharedDir + "/data/workspace/cydevia-data/index");

         // Never replaces a common file given on the command line. It tries the Windows layout
         // first, then the Linux one.
         if (System.getProperty("com.cydevia.commonPropertyFile") == null) {
            String windowsDefault = sharedDir + "/cydevia/" + CYDEVIA_CONFIGURATION_DIR + "/cydevia.properties";
            String linuxDefault = sharedDir + "/etc/cydevia.properties";

            String commonPropertyFile;
            if (new File(windowsDefault).exists()) {
               commonPropertyFile = windowsDefault;
            } else if (new File(linuxDefault).exists()) {
               commonPropertyFile = linuxDefault;
            } else {
               commonPropertyFile = null;
            }

            if (commonPropertyFile == null) {
               log.warn(String.format("Properties file not found in shared folder, tried %s and %s ", windowsDefault, linuxDefault));
            } else {
               System.setProperty("com.cydevia.commonPropertyFile", commonPropertyFile);
            }
         }
      }
      return sharedProperties;
   }

   /**
    * Applies only to the server application, which is the default when no application is set.
    * Returns either the given file or the absolute path of _controller.properties. In the second
    * case it also switches com.cydevia.application to the coordinator.
    * handleOldMultirepositorySupportLoggingContext repeats these checks and must stay in step with
    * this method.
    */
   private String handleOldMultirepositorySupport(String homePath, String externalPropFile) throws IOException {
      // get requested application
      String app = System.getProperty(APPLICATION_KEY, SERVER_APP);
      if (!app.equals(SERVER_APP)) {
         // if other application is requested, old multirepository is not needed
         if (log.isDebugEnabled()) {
            log.debug("Requested application " + app + " is not " + SERVER_APP + " but " + app);
         }
         return externalPropFile;
      }

      // if instance.id is set, use normal properties because we're requesting existing
      // non-server node
      if (System.getProperty("instance.id") != null) {
         if (log.isDebugEnabled()) {
            log.debug("instance.id is set");
         }
         return externalPropFile;
      }

      // if old multirepository is not enabled, fall back to fresh properties file
      if ("false".equals(System.getProperty(PROP_OLD_MULTIREPOSITORY_ENABLED))) {
         if (log.isDebugEnabled()) {
            log.debug("Multi-instance support was explictly disabled by " + PROP_OLD_MULTIREPOSITORY_ENABLED + " on command line");
         }
         return externalPropFile;
      }

      // try to load master properties file
      String multirepositoryConfigPath = System.getProperty("multi-instance.configuration");
      // Defaults to configuration/multi-instance under home and is stored as a system property, so
      // both helpers and later code share one folder.
      if (multirepositoryConfigPath == null) {
         multirepositoryConfigPath = homePath + "/" + CYDEVIA_CONFIGURATION_DIR + "/" + "multi-instance";
         System.setProperty("multi-instance.configuration", multirepositoryConfigPath);
      }

      File masterPropertiesFile = new File(multirepositoryConfigPath, "_controller.properties");
      if (!masterPropertiesFile.exists()) {
         if (log.isDebugEnabled()) {
            log.debug(masterPropertiesFile.getAbsolutePath() + " does not exist");
         }
         return externalPropFile;
      }

      Properties masterProperties = new Properties();
      FileInputStream fis = new FileInputStream(masterPropertiesFile);
      try {
         masterProperties.load(fis);
      } finally {
         fis.close();
      }

      // A missing or unparseable value counts as disabled, given the false default passed here.
      boolean enabled = ObjectHelper.getPBoolean(masterProperties.getProperty(PROP_OLD_MULTIREPOSITORY_ENABLED), false);
      if (!enabled) {
         if (log.isDebugEnabled()) {
            log.debug("Multi-instance support is disabled in " + masterPropertiesFile.getAbsolutePath());
         }
         return externalPropFile;
      }

      // now set app to coordinator and return controller properties file
      System.setProperty(APPLICATION_KEY, COORDINATOR_APP);

      // Because the application property is now the coordinator, run later starts
      // cydevia.coordinator with these properties.
      return masterPropertiesFile.getAbsolutePath();
   }

   /**
    * Repeats the checks of handleOldMultirepositorySupport but runs earlier, during initLogging. A
    * null result means the normal property file decides; instance.id gives NODE here, while the
    * other method just keeps the normal file.
    */
   private LoggingContext handleOldMultirepositorySupportLoggingContext() throws IOException {
      // get requested application
      String app = System.getProperty(APPLICATION_KEY, SERVER_APP);
      if (!app.equals(SERVER_APP)) {
         // if other application is requested, old multirepository is not needed
         return null;
      }

      // if instance.id is set, we're requesting existing non-server node
      if (System.getProperty("instance.id") != null) {
         return LoggingContext.NODE;
      }

      // if old multirepository is not enabled, fall back to fresh properties file
      if ("false".equals(System.getProperty(PROP_OLD_MULTIREPOSITORY_ENABLED))) {
         return null;
      }

      // try to load master properties file
      String multirepositoryConfigPath = System.getProperty("multi-instance.configuration");
      if (multirepositoryConfigPath == null) {
         multirepositoryConfigPath = homePath + "/" + CYDEVIA_CONFIGURATION_DIR + "/" + "multi-instance";
         System.setProperty("multi-instance.configuration", multirepositoryConfigPath);
      }

      File masterPropertiesFile = new File(multirepositoryConfigPath, "_controller.properties");
      if (!masterPropertiesFile.exists()) {
         return null;
      }

      Properties masterProperties = new Properties();
      FileInputStream fis = new FileInputStream(masterPropertiesFile);
      try {
         masterProperties.load(fis);
      } finally {
         fis.close();
      }

      boolean enabled = ObjectHelper.getPBoolean(masterProperties.getProperty(PROP_OLD_MULTIREPOSITORY_ENABLED), false);
      if (!enabled) {
         return null;
      }

      // Same outcome as the coordinator switch in handleOldMultirepositorySupport.
      return LoggingContext.COORDINATOR;
   }

   /**
    * Only makes the path absolute and normalised, for example "/opt/cydevia/" becomes
    * "/opt/cydevia". It does not change the separator type.
    */
   private String removeSlashes(String path) {
      // A relative path such as "cydevia" is resolved against the working directory.
      File f = new File(path);
      return f.getAbsolutePath();
   }

   private void logFinish() {
      log.info("Launchers manager finished...");
   }

   /**
    * Compares by identity with the IPlatformRunnable constants, so only those exact objects are
    * named; any other object, even an equal one, is logged as unknown.
    */
   private void logReturnValue(Object returnValue) {
      String code;
      if (returnValue == EXIT_OK) {
         code = "exit";
      } else if (returnValue == EXIT_RESTART) {
         code = "restart";
      } else {
         code = "<unknown> (" + String.valueOf(returnValue) + ")";
      }
      log.info("Application finished normally, return value: " + code);
   }

   /**
    * Fills the cache on demand. If the extension had no application element, a null is stored, the
    * extension is read again on each call, and null is returned.
    */
   private IApplication getApplication(String appId) throws Exception {
      IApplication app = apps.get(appId);
      if (app == null) {
         readExtension(appId);
         app = apps.get(appId);
      }
      return app;
   }

   private IAppLauncher getAppLauncher(String appId) throws Exception {
      IAppLauncher launcher = launchers.get(appId);
      if (launcher == null) {
         readExtension(appId);
         launcher = launchers.get(appId);
      }
      return launcher;
   }

   /**
    * Builds both objects from one extension's elements through the className attribute; with
    * repeated elements of one kind the last one wins. Both map entries are written even when null,
    * which replaces earlier values.
    */
   private void readExtension(String appId) throws Exception {
      IExtension ext = extensions.get(appId);
      if (ext == null) {
         throw new Exception("No extension found for application: " + appId);
      }

      IApplication app = null;
      IAppLauncher launcher = null;

      IConfigurationElement[] configElements = ext.getConfigurationElements();
      for (IConfigurationElement element : configElements) {
         if (ELMNT_APP.equals(element.getName())) {
            app = (IApplication) element.createExecutableExtension(ATTR_CLASS_NAME);
         } else if (ELMNT_LAUNCHER.equals(element.getName())) {
            launcher = (IAppLauncher) element.createExecutableExtension(ATTR_CLASS_NAME);
         } else {
            log.warn("Unknown configuration element: " + element.getName() + "(appId=" + appId + ")");
         }
      }

      apps.put(appId, app);
      launchers.put(appId, launcher);
   }

   /**
    * Indexes each extension by the appId of its first application element. An extension without
    * one is stored under the null key, and a repeated appId replaces the earlier extension.
    */
   private void readExtPoint() {
      IExtensionPoint extPoint = Platform.getExtensionRegistry().getExtensionPoint("com.cydevia.core.boot", EXT_APP_LAUNCHERS);
      IExtension[] exts = extPoint.getExtensions();
      for (IExtension ext : exts) {
         IConfigurationElement[] configElements = ext.getConfigurationElements();
         String appId = null;
         for (IConfigurationElement element : configElements) {
            if (ELMNT_APP.equals(element.getName())) {
               appId = element.getAttribute(ATTR_APPID);
               break;
            }
         }
         extensions.put(appId, ext);
      }
   }

}
