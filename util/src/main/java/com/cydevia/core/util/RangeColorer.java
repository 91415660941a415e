package com.cydevia.core.util;

import com.cydevia.core.util.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Maps indexes and percentages to colors from a color range defined in the range_colors resource
 * bundle, falling back to a hard-coded green-to-red range.
 */
public class RangeColorer {
    private static Logger log = Logger.getLogger(RangeColorer.class);
    /**
     * The eager instance reads no static field when constructed, and the bundle is read only later
     * in initialize, after all statics are set.
     */
    private static RangeColorer instance = new RangeColorer();
    
    /**
     * Returns the singleton instance.
     */
    public static RangeColorer getInstance() {
        return instance;
    }
    
    private final static String BUNDLE_NAME = "com.cydevia.core.util" + ".range_colors"; //$NON-NLS-1$
    
    /**
     * getBundle throws MissingResourceException when the bundle cannot be found, which fails class
     * initialization.
     */
    private final static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    
    private String[] defaultRange = { "#00ff00", "#0ef100", "#1be400", "#29d600", "#36c900",
            "#44bb00", "#51ae00", "#5ea100", "#6c9300", "#798600", "#877800", "#946b00", "#a25d00",
            "#af5000", "#bc4300", "#ca3500", "#d72800", "#e51a00", "#f20d00", "#ff0000" };
    
    private String defaultPositiveColor = "00ff00";
    
    private String defaultNegativeColor = "ff0000";
    
    private String[] range;
    
    private String positiveColor;
    
    private String negativeColor;
    
    // note this must match the properties in the properties bundle
    private static final String RANGE_KEY = "color.range";
    
    private static final String POSITIVE_COLOR_KEY = "positive.color";
    
    private static final String NEGATIVE_COLOR_KEY = "negative.color";
    
    int debugCounter = 0;
    
    /**
     * Loads at most once: range is non-null afterwards. Later calls only pay for the lock and the
     * check.
     */
    private synchronized void initialize() {
        if (range == null) {
            // Pick up the range from a series color.range.0, color.range.1 .... color.range.X
            // ending at the first missing index.
            int idx = 0;
            Collection colors = new ArrayList(30);
            if (RESOURCE_BUNDLE != null) {
                // get all keys
                List keys = new ArrayList(30);
                
                Enumeration enumeration = RESOURCE_BUNDLE.getKeys();
                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    keys.add(key);
                }
                
                // get range
                String propertyName = RANGE_KEY + "." + idx;
                // Stops at the first missing index, so keys color.range.0, .1 and .3 give two
                // colors.
                while (keys.contains(propertyName)) {
                    // Bundle values are stored without '#'. They are upper-cased and given the
                    // prefix here.
                    colors.add("#" + RESOURCE_BUNDLE.getString(propertyName).toUpperCase());
                    idx++;
                    propertyName = RANGE_KEY + "." + idx;
                }
            } else {
                log.error("no resource bundle, using defaults");
            }
            
            // get values for positive and negative colors
            positiveColor = "#" + getPropertyValue(POSITIVE_COLOR_KEY, defaultPositiveColor).toUpperCase(); //$NON-NLS-1$
            negativeColor = "#" + getPropertyValue(NEGATIVE_COLOR_KEY, defaultNegativeColor).toUpperCase(); //$NON-NLS-1$
            
            range = (String[]) colors.toArray(new String[colors.size()]);
            
        }
        
        // fall back to the hard-coded colors when no range could be loaded
        if (range == null || range.length == 0) {
            log.warn("using hard coded coloring");
            range = defaultRange;
            positiveColor = "#" + defaultPositiveColor; //$NON-NLS-1$
            negativeColor = "#" + defaultNegativeColor; //$NON-NLS-1$
        }
    }
    
    private String getPropertyValue(String key, String defaultValue) {
        if (RESOURCE_BUNDLE == null) {
            return defaultValue;
        }
        // getString throws MissingResourceException for an absent key. Only an empty value falls
        // back to the default.
        String string = RESOURCE_BUNDLE.getString(key);
        if (string == null || string.length() == 0) {
            return defaultValue;
        }
        return string;
    }
    
    /**
     * idx is clamped to 0..max. With 20 colors and max 10, idx 5 gives 5*19/10 = 9 by integer
     * division. A max of 0 picks the middle entry, 10.
     */
    public String getRangeColor(int idx, int max) {
        initialize();
        
        if (idx < 0) {
            idx = 0;
        }
        if (idx > max) {
            idx = max;
        }
        int rangeIdx;
        if (max == 0) {
            rangeIdx = range.length / 2;
        } else {
            rangeIdx = idx * (range.length - 1) / max;
        }
        
        return range[rangeIdx];
        
    }
    
    /**
     * @param percent
     *            the percent (0-1) to interpolate between 0 and range length-1 to.
     */
    public String getPercentColor(double percent) {
        initialize();
        
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 1) {
            percent = 1;
        }
        // Rounds to the nearest entry. For example, 0.5 with 20 colors gives round(9.5) = 10.
        int rangeIdx = (int) Math.round(percent * (range.length - 1));
        
        return range[rangeIdx];
        
    }
    
    public String getPositiveColor() {
        initialize();
        return positiveColor;
    }
    
    public String getNegativeColor() {
        initialize();
        return negativeColor;
    }
}
