/*
 * Parses a MIME content type string such as "Text/HTML; Charset=UTF-8" into a lowercased media
 * type and subtype plus a map of parameters. The constructor does all the parsing and throws
 * IllegalArgumentException on malformed input. From the parsed parts it builds a canonical string
 * through getParametersString. Equality and hashing compare the parsed parts rather than that
 * string, so parameter order in the input does not matter.
 */
package com.cydevia.core.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressWarnings("unchecked")
public final class MIMEContentType {
    
    private final String mediaType;
    
    private final String mediaSubtype;
    
    private final String contentType;
    
    /**
     * Everything before the first '/' is the type, the text up to the first ';' is the subtype,
     * and each ';'-separated piece after it must be attr=value. Example: "Text/HTML;
     * Charset=UTF-8" gives text, html and charset -> UTF-8, canonized as text/html;
     * charset="UTF-8".
     */
    public MIMEContentType(String contentType) {
        int slashIndex = contentType.indexOf('/');
        if (slashIndex < 0) {
            throw new IllegalArgumentException(
                    "Malformed MIME content type: " + contentType); //$NON-NLS-1$
        }
        
        this.mediaType = contentType.substring(0, slashIndex).toLowerCase();
        
        int semicolonIndex = contentType.indexOf(';');
        if (semicolonIndex > 0) {
            this.mediaSubtype = contentType.substring(slashIndex + 1,
                    semicolonIndex).toLowerCase();
            
            String params = contentType.substring(semicolonIndex + 1);
            
            StringTokenizer tokenizer = new StringTokenizer(params, ";");
            while (tokenizer.hasMoreTokens()) {
                String param = tokenizer.nextToken();
                int equalsIndex = param.indexOf('=');
                if (equalsIndex < 0) {
                    throw new IllegalArgumentException(
                            "Malformed MIME content type: " + contentType); //$NON-NLS-1$
                }
                
                String attr = param.substring(0, equalsIndex).trim()
                        .toLowerCase();
                
                String value = param.substring(equalsIndex + 1).trim();
                
                // A quoted value needs a later quote, and only the text between the first and last
                // quote is kept: "abc with no closing quote throws, and "a"b keeps a.
                if (value.startsWith("\"")) {
                    int quoteIndex = value.lastIndexOf('"');
                    if (quoteIndex < 1) {
                        throw new IllegalArgumentException(
                                "Malformed MIME content type: " + contentType); //$NON-NLS-1$
                    }
                    
                    value = value.substring(1, quoteIndex);
                }
                
                // Attribute names are lowercased but values keep their case; a repeated attribute
                // overwrites the earlier one.
                parameters.put(attr, value);
            }
        } else {
            this.mediaSubtype = contentType.substring(slashIndex + 1)
                    .toLowerCase();
        }
        
        StringBuffer canonizedForm = new StringBuffer();
        canonizedForm.append(mediaType);
        canonizedForm.append('/');
        canonizedForm.append(mediaSubtype);
        canonizedForm.append(getParametersString());
        
        this.contentType = canonizedForm.toString();
    }
    
    /**
     * Instance initializers run before the constructor body, so this map already exists when the
     * parsing loop fills it.
     */
    private final Map parameters = new HashMap();
    
    public String getMediaSubtype() {
        return mediaSubtype;
    }
    
    public String getMediaType() {
        return mediaType;
    }
    
    public String getParameter(String name) {
        return (String) parameters.get(name.toLowerCase());
    }
    
    /**
     * Returns an empty string when there are no parameters; otherwise each entry is appended as ;
     * attr="value" in HashMap iteration order, with values always quoted.
     */
    public String getParametersString() {
        StringBuffer paramsString = new StringBuffer();
        for (Iterator iter = parameters.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String attr = (String) entry.getKey();
            String value = (String) entry.getValue();
            
            paramsString.append("; ");
            paramsString.append(attr);
            paramsString.append("=\"");
            paramsString.append(value);
            paramsString.append('"');
        }
        
        return paramsString.toString();
    }
    
    public String getFullMediaType() {
        return mediaType + '/' + mediaSubtype;
    }
    
    public String getCanonizedForm() {
        return contentType;
    }
    
    public String toString() {
        return getCanonizedForm();
    }
    
    /**
     * Compares the map itself because the canonical string's parameter order follows HashMap
     * iteration; hashCode combines the same three parts.
     */
    public boolean equals(Object obj) {
        if (obj instanceof MIMEContentType) {
            MIMEContentType other = (MIMEContentType) obj;
            if (!mediaType.equals(other.mediaType)
                    || !mediaSubtype.equals(other.mediaSubtype)
                    || !parameters.equals(other.parameters)) {
                return false;
            }
            
            return true;
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        return mediaType.hashCode() ^ mediaSubtype.hashCode()
                ^ parameters.hashCode();
    }
    
}
