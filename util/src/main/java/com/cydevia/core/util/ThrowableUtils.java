/*
 * Helpers that turn any throwable into an unchecked one, capture a stack trace without throwing
 * it, and replace a throwable that ObjectMarshaller reports as not serializable with a plain JDK
 * copy that keeps its message and stack trace.
 */
package com.cydevia.core.util;

import org.jetbrains.annotations.Nullable;

/**
 * @see Throwable
 */
public class ThrowableUtils {
    
    /**
     * Unchecked Error for code paths that should not be reached; because it is an Error,
     * rethrowAsUnchecked passes it through unchanged.
     */
    public static class UnreachableStatementError extends Error {
        
        private static final long serialVersionUID = -8995034347063334936L;

        public UnreachableStatementError() {
        }

        public UnreachableStatementError(String message) {
            super(message);
        }

        public UnreachableStatementError(Throwable cause) {
            super(cause);
        }

        public UnreachableStatementError(String message, Throwable cause) {
            super(message, cause);
        }
        
    }
    
    /**
     * Unchecked carrier for a checked throwable, which is kept as its cause and can be read back
     * with getCause.
     */
    public static class CheckedThrowableWrapper extends RuntimeException {

        private static final long serialVersionUID = 961560533555796454L;

        public CheckedThrowableWrapper(Throwable checkedThrowable) {
            super(checkedThrowable);
        }

    }

    private static class StackTraceException extends Exception {
        
        private static final long serialVersionUID = -2460511051617910931L;

        public StackTraceException() {
            fillInStackTrace();
        }

    }
    
    /**
     * re-throw given throwable as it if it cause of unchecked exception
     * @param cause - cause of unchecked exception
     */
    public static void rethrowAsUnchecked(Throwable cause) {
        // Passes no replacement, so a checked cause always ends up wrapped in
        // CheckedThrowableWrapper.
        rethrowAsUnchecked(cause, null);
    }
    
    /**
     * re-throw given throwable as it if it cause of unchecked exception
     * @param cause - cause of unchecked exception
     */
    public static void rethrowAsUnchecked(Throwable cause, Throwable unchecked) {
        // Every branch throws, so a call never returns normally. Errors and runtime exceptions are
        // rethrown as they are. Otherwise the given unchecked throwable is thrown with the cause
        // attached. Only when that throwable is neither an Error nor a RuntimeException, null
        // included, is the cause wrapped.
        if (cause instanceof Error) {
            throw (Error)cause;
        } else if (cause instanceof RuntimeException) {
            throw (RuntimeException)cause;
        } else if (unchecked instanceof Error) {
            throw (Error)initCause(unchecked, cause);
        } else if (unchecked instanceof RuntimeException) {
            throw (RuntimeException)initCause(unchecked, cause);
        } else {
            throw new CheckedThrowableWrapper(cause);
        }
    }
    
    /**
     * @return exception carrying the current stack trace, without throwing it
     */
    public static Exception getTrace() {
        return new StackTraceException();
    }
    
    private static Throwable initCause(Throwable th, Throwable cause) {
        // A cause that is already set is kept, and the cause argument is then not attached.
        if (th.getCause() == null) {
            th.initCause(cause);
        }
        return th;
    }
    
    @Nullable
    public static Throwable makeSerializable(@Nullable Throwable exception) {
        if (exception != null && !ObjectMarshaller.isSerializable(exception)) {
            // RuntimeException is tested before Exception because it is a subclass. The copy keeps
            // only the message and stack trace, so the original class and cause are lost. A
            // serializable or null throwable is returned as it is.
            StackTraceElement[] trace = exception.getStackTrace();
            if (exception instanceof RuntimeException) {
                exception =  new RuntimeException(exception.getMessage());
                
            } else if (exception instanceof Exception) {
                exception = new Exception(exception.getMessage());
                
            } else if (exception instanceof Error) {
                exception = new Error(exception.getMessage());
                
            } else {
                exception = new Throwable(exception.getMessage());
                
            }
            
            exception.setStackTrace(trace);
        }
        
        return exception;
    }
    
    private ThrowableUtils() {
    }
    
}
