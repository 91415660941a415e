/*
 * Tests the Configuration singleton, which is built over system properties. setUp snapshots the
 * system properties, attaches a log4j appender that captures messages into a string, and reverts
 * the singleton. tearDown undoes each of these steps, so every test starts with a fresh instance
 * and the properties it found.
 */
package com.cydevia.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.config.impl.DefaultConfiguration;

import java.io.File;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigurationTest {

    private Properties saved;
    private StringWriter log;
    private WriterAppender appender;

    @Before
    public void setUp() {
        // A clone is needed because setProperties in tearDown swaps in this copy. That also drops
        // any properties the test added or restores ones it cleared.
        saved = (Properties) System.getProperties().clone();
        log = new StringWriter();
        // The pattern %m%n writes only the message text and a newline, so contains checks match
        // the messages themselves.
        appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getRootLogger().addAppender(appender);
        // revert drops any cached instance, so the next getInstance call builds one over this
        // test's properties.
        Configuration.revert();
    }

    @After
    public void tearDown() {
        Logger.getRootLogger().removeAppender(appender);
        // A null level makes the logger inherit its level again after the dump test set it to
        // DEBUG.
        Logger.getLogger(DefaultConfiguration.class).setLevel(null);
        System.setProperties(saved);
        Configuration.revert();
    }

    @Test
    public void typedConfigurationOverSystemProperties() {
        BootPlugin.setCydeviaProductId(BootPlugin.PRODUCT_QA);
        System.setProperty("repo", "http://localhost/repo");
        System.setProperty("workDir", "/tmp/work");
        System.setProperty("com.siemens.cydevia.ui.internalLoginWidth", "wide");
        System.setProperty("com.cydevia.ui.listStyle", "Ia");

        // The same instance sees property changes made later in this test, such as the list style
        // and the server-type keys, so values are read at call time.
        IConfiguration configuration = Configuration.getInstance();
        assertSame(configuration, Configuration.getInstance());
        assertEquals(Product.QA, configuration.getProduct());
        assertEquals("http://localhost/repo", configuration.repo());
        assertEquals(new File("/tmp/work"), configuration.getWorkDir());
        // The unparsable 'wide' falls back to 431, and a warning naming the key and the value is
        // logged.
        assertEquals(431, configuration.ui().internalLoginWidth());
        assertTrue(log.toString(), log.toString().contains("'com.siemens.cydevia.ui.internalLoginWidth' has invalid value 'wide'"));
        assertEquals('I', configuration.ui().listStyle().getType(0));
        assertEquals('a', configuration.ui().listStyle().getType(1));
        // The style "Ia" has length 2, so level 2 wraps around: 2 % 2 = 0 gives 'I'.
        assertEquals('I', configuration.ui().listStyle().getType(2));
        System.clearProperty("com.cydevia.ui.listStyle");
        assertEquals("1aiAI", configuration.ui().listStyle().getStyle());

        assertEquals(ServerType.STANDALONE, configuration.getServerType());
        System.setProperty("com.cydevia.zookeeper", "zk");
        System.setProperty("com.cydevia.nodeId", "n1");
        System.setProperty("com.cydevia.clusterId", "c1");
        // Zookeeper, node id and cluster id together give NODE. Adding the coordinator application
        // id then gives COORDINATOR.
        assertEquals(ServerType.NODE, configuration.getServerType());
        System.setProperty("com.cydevia.application", "cydevia.coordinator");
        assertEquals(ServerType.COORDINATOR, configuration.getServerType());

        System.clearProperty("repo");
        try {
            // A missing required value throws ConfigurationException, whose message ends with the
            // key.
            configuration.repo();
            fail();
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage().endsWith(": repo"));
        }

        IConfiguration other = new DefaultConfiguration();
        // override installs the given instance, and getInstance returns it until revert is called.
        Configuration.override(other);
        assertSame(other, Configuration.getInstance());
    }

    @Test
    public void productWithoutAKnownIdIsAnError() {
        // A null id reaches Product.forId, which throws with the id shown between quotes as an
        // empty id.
        BootPlugin.setCydeviaProductId(null);
        try {
            Configuration.getInstance().getProduct();
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("''"));
        }
    }

    @Test
    public void dumpWithDebugLogging() {
        BootPlugin.setCydeviaProductId(BootPlugin.PRODUCT_ALM);
        for (String key : new String[] { "repo", "workDir", "com.cydevia.home", "com.cydevia.workspace", "com.cydevia.licenseDir", "com.cydevia.propertyFile", "uiData", "userAccountVault" }) {
            System.setProperty(key, "/tmp/" + key);
        }
        System.setProperty("base.url", "http://localhost");
        System.setProperty("login", "cydevia");
        System.setProperty("password", "pw-of-the-system-user");
        // At DEBUG level, getInstance logs a dump of every getter, indented two spaces for each
        // nested sub-configuration.
        Logger.getLogger(DefaultConfiguration.class).setLevel(Level.DEBUG);
        Configuration.getInstance();
        String dump = log.toString();
        assertTrue(dump, dump.contains("IConfiguration" + System.lineSeparator() + "  externalPropertyFile: '/tmp/com.cydevia.propertyFile'"));
        assertTrue(dump, dump.contains("  getProduct: 'ALM'"));
        assertTrue(dump, dump.contains("  ui" + System.lineSeparator() + "    checkGWTClientVersion: 'true'"));
        assertTrue(dump, dump.contains("  clustering" + System.lineSeparator() + "    enableLocalInstances: 'false'"));
        // passwords and the shared secret are masked
        assertTrue(dump, dump.contains("    systemUserPassword: '***'") && dump.contains("    sharedSecret: '***'"));
        // Neither the raw password nor the raw shared secret may appear anywhere in the dump.
        assertFalse(dump, dump.contains("pw-of-the-system-user") || dump.contains("<shared-secret>"));
    }
}
