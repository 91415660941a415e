/*
 * Static entry point that parses content type strings and names the charset parameter key.
 */
package com.cydevia.core.util;

public final class MIMEUtils {
    
    private MIMEUtils() {
        // Class is fully static.
    }
    
    public static final String TYPE_PARAM_CHARSET = "charset";
    
    public static MIMEContentType getMIMEContentType(String contentType) {
        return new MIMEContentType(contentType);
    }
    
}
