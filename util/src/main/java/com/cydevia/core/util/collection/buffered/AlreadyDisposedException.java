/*
 * Unchecked exception that adds no state of its own; its four constructors pass the message and
 * cause straight to RuntimeException.
 */
package com.cydevia.core.util.collection.buffered;

public class AlreadyDisposedException extends RuntimeException {
    /**
     * A fixed serial version keeps serialized instances compatible while the class shape stays the
     * same.
     */
    private static final long serialVersionUID = 1L;
    
    public AlreadyDisposedException() {
        super();
    }
    
    public AlreadyDisposedException(String message) {
        super(message);
    }
    
    public AlreadyDisposedException(Throwable cause) {
        super(cause);
    }
    
    public AlreadyDisposedException(String message, Throwable cause) {
        super(message, cause);
    }
}
