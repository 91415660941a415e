package com.cydevia.core.util;

/**
 * A task that returns a value and may throw any exception.
 */
public interface RunnableWEx<T> {

    T runWEx() throws Exception;

}
