package com.cydevia.core.util;

/**
 * Like Runnable, but run may throw any Throwable, including checked exceptions.
 */
public interface RunnableWithThrowable {
    
    /**
     * @throws Throwable
     *             if anything goes wrong
     */
    public void run() throws Throwable;
    
}
