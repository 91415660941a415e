/*
 * Static method that deliberately does nothing; instances cannot be created.
 */
package com.cydevia.core.util;

public class NOP {
    
    private NOP() {
        // Inaccessible constructor
    }
    
    public static void nop() {
        // No-op
    }
    
}
