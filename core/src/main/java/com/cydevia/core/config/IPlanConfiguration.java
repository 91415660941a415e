/*
 * Planning setting: whether the resolved remaining estimate is calculated.
 */
package com.cydevia.core.config;

public interface IPlanConfiguration {

    boolean calculateResolvedRemainingEstimate();
}
