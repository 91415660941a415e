/*
 * Roles a server can take: standalone, coordinator or node.
 */
package com.cydevia.core.config;

public enum ServerType {
    STANDALONE, COORDINATOR, NODE
}
