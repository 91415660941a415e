/*
 * Connector setting: how many parent ids one HPQC get request carries.
 */
package com.cydevia.core.config;

public interface IConnectorsConfiguration {

    int getHPQCNumberOfParentIdsPerGetRequest();
}
