package com.cydevia.core.config.impl;

import com.cydevia.core.config.IPlanConfiguration;

/**
 * Keys are read under com.cydevia.plans. Calculating the resolved remaining estimate is on by
 * default.
 */
public class PlanConfiguration implements IPlanConfiguration {
    
    private static final String PREFIX = "com.cydevia.plans.";

    private SystemValueReader reader = SystemValueReader.getInstance();

    @Override
    public boolean calculateResolvedRemainingEstimate() {
        return reader.readBoolean(PREFIX + "calculateResolvedRemainingEstimate", true);
    }
}
