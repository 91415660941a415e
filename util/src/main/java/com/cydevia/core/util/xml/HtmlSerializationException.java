/*
 * Unchecked exception for failures of the HTML API; each constructor passes its message and/or
 * cause straight to RuntimeException.
 */
package com.cydevia.core.util.xml;

/**
 * HTML API Exception.
 */
public class HtmlSerializationException extends RuntimeException {

    public HtmlSerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public HtmlSerializationException(String message) {
        super(message);
    }

    public HtmlSerializationException(Throwable cause) {
        super(cause);
    }

}
