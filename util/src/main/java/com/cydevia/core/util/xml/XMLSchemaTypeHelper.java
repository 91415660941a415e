/*
 * Converts text in XML Schema lexical forms into Java values for integer, boolean and dateTime.
 * Each parser turns any rejected input into a DataFormatException that carries the schema type
 * name and the offending text, so callers handle one exception type whatever the failed type.
 */
package com.cydevia.core.util.xml;

import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XMLSchemaTypeHelper {
    
    /**
     * The pattern covers date and time to whole seconds, with no zone offset and no fractional
     * seconds.
     */
    public static final DateFormat DATE_TIME_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));
    
    public static final String INTEGER = "integer";
    public static final String BOOLEAN = "boolean";
    public static final String DATE_TIME = "dateTime";
    
    public static int parseInteger(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            // A null input also ends up here, since Integer.parseInt throws NumberFormatException
            // for null.
            throw new DataFormatException(INTEGER, str);
        }
    }
    
    public static boolean parseBoolean(String str) {
        // Only the four schema literals are accepted and matching is case-sensitive, so "TRUE",
        // "yes" or null all fall through to the throw below.
        if ("1".equals(str) || "true".equals(str)) { 
            return true;
        }
        if ("0".equals(str) || "false".equals(str)) { 
            return false;
        }
        throw new DataFormatException(BOOLEAN, str);
    }
    
    public static Date parseDateTime(String str) {
        try {
            return DATE_TIME_FORMAT.parse(str);
        } catch (ParseException e) {
            throw new DataFormatException(DATE_TIME, str);
        }
    }
}
