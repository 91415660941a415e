/*
 * Tests the static product identity kept by BootPlugin, and the property names and cluster-role
 * checks of CydeviaProperties. Each system property the tests set is cleared in a finally block,
 * so later tests do not see it.
 */
package com.cydevia.core.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootPluginTest {

    @Test
    public void productIdentity() throws Exception {
        BootPlugin.setCydeviaProductId(BootPlugin.PRODUCT_ALM);
        BootPlugin.setCydeviaProductName("Cydevia ALM");
        // A null version is read back as the empty string, as the assertion below checks.
        BootPlugin.setCydeviaVersion(null);
        BootPlugin.setCydeviaBuildNumber("42");
        assertTrue(BootPlugin.isALM());
        assertFalse(BootPlugin.isQA() || BootPlugin.isRequirements());
        assertEquals("", BootPlugin.getCydeviaVersion());
        assertEquals("42", BootPlugin.getCydeviaBuildNumber());
        // The HTML form of the name adds a superscript mark after each of its two words.
        assertEquals("Cydevia<sup style=\"line-height: 0;\">&#174;</sup> ALM<sup style=\"line-height: 0;\">&#8482;</sup>",
                BootPlugin.getCydeviaProductNameHtml());
        // There is no link until the product-specific system property is set.
        assertNull(BootPlugin.getCydeviaProductLink());
        System.setProperty("productLink.com.cydevia.alm", "http://localhost/alm");
        try {
            assertEquals("http://localhost/alm", BootPlugin.getCydeviaProductLink());
        } finally {
            System.clearProperty("productLink.com.cydevia.alm");
        }
        // The internal properties name the server application as the default application.
        assertEquals("cydevia.server", BootPlugin.readInternalProperties().getProperty("com.cydevia.application"));
    }

    @Test
    public void propertyNamesAndRoles() {
        assertEquals("modules", CydeviaProperties.MODULES_DIR_NEW.getLocationPath());
        assertEquals(".cydevia/pages/spaces", CydeviaProperties.RICHPAGE_DIR_NAME.getLocationPath());
        assertEquals("com.cydevia.cluster.c1.loadBalancer.password", CydeviaProperties.getLoadBalancerPasswordProperty("c1"));
        assertFalse(CydeviaProperties.isCoordinator());
        // With an empty zookeeper value and only a node id, isClusterNode is false. Setting the
        // cluster id as well makes it true.
        System.setProperty(CydeviaProperties.ZOOKEEPER, "");
        System.setProperty(CydeviaProperties.NODE_ID, "n1");
        try {
            assertFalse(CydeviaProperties.isClusterNode());
            System.setProperty(CydeviaProperties.CLUSTER_ID, "c1");
            assertTrue(CydeviaProperties.isClusterNode());
        } finally {
            System.clearProperty(CydeviaProperties.ZOOKEEPER);
            System.clearProperty(CydeviaProperties.NODE_ID);
            System.clearProperty(CydeviaProperties.CLUSTER_ID);
        }
    }
}
