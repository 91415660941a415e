package com.cydevia.core.util.properties;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves properties with cross-references.
 * 
 * <hr>
 * Example of usage:
 * 
 * <pre>
 * <code>
 *       
 *       // Create the properties to process
 *       Properties props = new Properties();
 *       props.setProperty(&quot;app.location&quot;, &quot;/home/user/application&quot;);
 *       props.setProperty(&quot;jars&quot;, &quot;$[app.location]/lib;$[app.location]/runtime&quot;);
 *       props.setProperty(&quot;execute&quot;, &quot;java -cp $[jars] MainClass&quot;);
 * 
 *       // Resolve the properties
 *       PropertiesResolver.resolveReferenceKeys(props);
 * 
 *       // Print output
 *       System.out.println(&quot;app.location&quot; + ':' + props.get(&quot;app.location&quot;));
 *       System.out.println(&quot;jars&quot; + ':' + props.get(&quot;jars&quot;));
 *       System.out.println(&quot;execute&quot; + ':' + props.get(&quot;execute&quot;));
 * 
 * </code>
 * </pre>
 * 
 * 
 */

public class PropertiesResolver
{
    
    /**
     * Internal logger
     */
    private static final Logger log = Logger.getLogger(PropertiesResolver.class);
    
    /**
     * Start delimiter for system properties names inside of property values.
     */
    public static final String VAR_START = "$[";
    
    /**
     * End delimiter for system properties names inside of property values.
     */
    public static final String VAR_END = "]";
    
    /**
     * Reads only the given properties. A missing key yields an empty string, so an undefined
     * reference disappears from the result.
     */
    public static class SimpleValueResolver implements IValueResolver
    {
        private final Properties properties;
        
        public SimpleValueResolver(Properties properties)
        {
            this.properties = properties;
        }
        
        public @NotNull String getValue(@NotNull String key)
        {
            String value = properties.getProperty(key);
            if (value != null)
            {
                return value.trim();
            }
            return "";
        }
    }
    
    public static class ComplexValueResolver implements IValueResolver
    {
        private final Properties properties;
        
        public ComplexValueResolver(Properties properties)
        {
            this.properties = properties;
        }
        
        public @NotNull String getValue(@NotNull String key)
        {
            // Trimmed, so $[ name ] finds name. A system property of that name overrides the
            // properties, and an undefined key is logged and resolves to empty, never null.
            String trimmedKey = key.trim();
            String value = System.getProperty(trimmedKey);
            if (value == null)
            {
                value = properties.getProperty(trimmedKey);
            }
            if (value != null)
            {
                return value.trim();
            }
            log.warn("Property key '" + key + "' is not defined in system properties (as an environment variable) or in cydevia.properties");
            return "";
        }
    }
    
    /***
     * Resolve property keys contained in the given properties parameter. Resolution is based on a simple Java String replacement.
     * 
     * @param properties the properties to be resolved
     */
    public static void resolveReferenceKeys(final Properties properties)
    {
        internalResolveReferenceKeys(properties, new ComplexValueResolver(properties));
    }
    
    /***
     * Resolve property keys contained in the given properties parameter. Resolution is based on a simple Java String replacement.
     * 
     * @param properties the properties to be resolved
     */
    public static void resolveReferenceKeys(final Properties properties, IValueResolver valueResolver)
    {
        internalResolveReferenceKeys(properties, valueResolver);
    }
    
    /**
     * Resolve the references in the values of properties. The given properties are altered in place: every value gets all references to
     * other keys resolved.
     * 
     * @param source Properties to be resolved.
     */
    protected static void internalResolveReferenceKeys(final Properties source, IValueResolver valueResolver)
    {
        // Only existing keys are overwritten, so the key set does not change while it is iterated.
        // References are read from the same properties, so a referenced value may already have
        // been resolved.
        for (Object element : source.keySet())
        {
            String key = (String) element;
            source.setProperty(key, internalResolveValueForKey(key, valueResolver));
        }
    }
    
    private static String internalResolveValueForKey(String key, IValueResolver valueResolver)
    {
        return internalResolveValueForKey(key, valueResolver, new HashSet<String>());
    }
    
    /**
     * expandingProps holds the keys on the current expansion path. A key met again is a cycle and
     * yields null, which the caller writes back as the literal reference. For a=$[b] and b=$[a], a
     * becomes $[a]. The outermost call starts with an empty set and so never returns null.
     */
    private static String internalResolveValueForKey(String key, IValueResolver valueResolver, final Set<String> expandingProps)
    {
        if (expandingProps.contains(key))
        {
            // We have a cycle. Return null now.
            return null;
        }
        
        expandingProps.add(key);
        
        String result = null;
        
        final String raw = valueResolver.getValue(key);
        final StringBuffer buf = new StringBuffer();
        int copyFrom = 0;
        int varStart = 0;
        while ((varStart = raw.indexOf(VAR_START, copyFrom)) != -1)
        {
            buf.append(raw.substring(copyFrom, varStart));
            
            // A backslash before $[ keeps the delimiter literal. The backslash was already copied
            // and stays in the output, so \$[x] is left as \$[x].
            if (varStart > 0 && raw.charAt(varStart - 1) == '\\')
            {
                buf.append(VAR_START);
                copyFrom = varStart + VAR_START.length();
            }
            else
            {
                // The name ends at the first ']', so a name cannot contain ']'. In $[a$[b]] the
                // name is a$[b.
                final int varEnd = raw.indexOf(']', varStart + VAR_START.length());
                
                if (varEnd == -1)
                {
                    copyFrom = varStart;
                    break;
                }
                
                final String varName = raw.substring(varStart + VAR_START.length(), varEnd);
                
                final String varValue = internalResolveValueForKey(varName, valueResolver, expandingProps);
                if (varValue != null)
                {
                    buf.append(varValue);
                }
                else
                {
                    buf.append(VAR_START + varName + VAR_END);
                }
                
                copyFrom = varEnd + VAR_END.length();
            }
        }
        
        if (copyFrom < raw.length())
        {
            buf.append(raw.substring(copyFrom));
        }
        
        result = buf.toString();
        
        // Removing the key on the way out lets it appear again in a sibling reference, as in
        // $[a]/$[a], without being taken for a cycle.
        expandingProps.remove(key);
        
        return result;
    }
    
    public interface IValueResolver
    {
        public @NotNull String getValue(@NotNull String key);
    }
    
    /**
     * True only when the workDir system property is set and names an existing directory.
     */
    public static boolean cydeviaDataExists()
    {
        String workDir = System.getProperty("workDir");
        if (workDir != null)
        {
            return new File(workDir).isDirectory();
        }
        return false;
    }
}
