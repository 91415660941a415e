package com.cydevia.core.util;

/**
 * Interface denoting that the object provides the dispose() method. To be used by external component to dispose objects that require additional cleanup upon discard.
 * 
 */
public interface IDisposable {
    /**
     * Entry point for clients to manually trigger dispose routines.
     */
    void dispose();
}
