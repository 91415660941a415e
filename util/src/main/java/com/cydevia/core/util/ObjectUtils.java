package com.cydevia.core.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Useful methods for equals and hashCode methods.
 * 
 */
public class ObjectUtils {
    
    private ObjectUtils() {
        // inaccessible
    }
    
    /**
     * Compares two Objects for equality where either one or both may be {@code null}.
     * 
     * @param o1
     *            First Object
     * @param o2
     *            Second Object
     * @return true if the values of both Objects are the same
     */
    public static boolean equalsWithNull(@Nullable Object o1, @Nullable Object o2) {
        if (o1 == null) {
            // Two nulls are equal, and null never equals non-null. Otherwise the result relies on
            // o1's own equals.
            return o2 != null ? false : true;
        }
        return o1.equals(o2);
    }
    
    /**
     * Calculates a hashCode for an object but handles nulls
     * 
     * @param o
     *            Object to hash
     * @return the calculated hashCode
     */
    public static int hashCodeWithNull(@Nullable Object o) {
        return o != null ? o.hashCode() : 0;
    }
    
    /**
     * Checks if string is null or empty string
     * 
     * @param s
     *            String
     * @return true if null or empty string
     */
    public static boolean emptyString(@Nullable String s) {
        // Whitespace-only strings such as "  " also count as empty.
        return s == null || s.trim().length() == 0;
    }
    
    /**
     * Searches the runtime class of object and then its superclasses.
     */
    @Nullable
    public static Object getValue(@NotNull Object object, @NotNull String fieldName) {
        return getValue(object.getClass(), object, fieldName);
    }
    
    @Nullable
    public static Object getValue(@NotNull Class clazz, @Nullable Object object,
            @NotNull String fieldName) {
        // A missing field and a field holding null both give null.
        Field field = findField(clazz, fieldName);
        if (field == null) {
            return null;
        }
        
        try {
            // Restores the previous accessibility so the Field object is left as it was found.
            // Primitive values come back boxed.
            boolean wasAccessible = field.isAccessible();
            try {
                field.setAccessible(true);
                return field.get(object);
            } finally {
                field.setAccessible(wasAccessible);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A field name that cannot be found is silently ignored.
     */
    public static void setValue(@NotNull Object object, @NotNull String fieldName,
            @Nullable Object value) {
        Field field = findField(object.getClass(), fieldName);
        setFieldValue(object, field, value);
    }
    
    /**
     * Missing fields and non-static fields are left untouched without any error.
     */
    public static void setStaticFieldValue(@NotNull Class targetClass, @NotNull String fieldName,
            @Nullable Object value) {
        Field field = findField(targetClass, fieldName);
        if (field != null && Modifier.isStatic(field.getModifiers())) {
            setFieldValue(null, field, value);
        }
    }
    
    /**
     * Returns the first match walking up from clazz, so a subclass field hides a superclass field
     * with the same name. Interfaces are not searched.
     */
    @Nullable
    private static Field findField(@Nullable Class clazz, @NotNull String fieldName) {
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }
    
    private static void setFieldValue(@Nullable Object object, @Nullable Field field,
            @Nullable Object value) {
        if (field == null) {
            return;
        }
        
        try {
            boolean wasAccessible = field.isAccessible();
            try {
                field.setAccessible(true);
                field.set(object, value);
            } finally {
                field.setAccessible(wasAccessible);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Methods match on name and parameter count only. Public methods, including inherited ones,
     * are tried first, then any method declared on clazz itself. Failures inside the method arrive
     * wrapped in RuntimeException. Returns null when no method is found and for void or null
     * results.
     */
    @Nullable
    public static Object invokeMethod(@Nullable Class clazz, @Nullable Object object,
            @NotNull String methodName, @NotNull Object... params) {
        if (clazz == null) {
            if (object == null) {
                throw new IllegalArgumentException(
                        "clazz or object must be set"); //$NON-NLS-1$
            }
            // When only object is given, its runtime class is used.
            clazz = notNull(object.getClass());
        }
        
        // Between overloads of equal arity, the first in reflection order wins, and that order is
        // not specified.
        Method method = findMethodByParameterCount(clazz.getMethods(), methodName, params.length);
        if (method == null) {
            method = findMethodByParameterCount(clazz.getDeclaredMethods(), methodName,
                    params.length);
        }
        
        if (method != null) {
            try {
                boolean wasAccessible = method.isAccessible();
                try {
                    method.setAccessible(true);
                    return method.invoke(object, params);
                } finally {
                    method.setAccessible(wasAccessible);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        
        return null;
    }
    
    @Nullable
    private static Method findMethodByParameterCount(@NotNull Method[] methods,
            @NotNull String methodName, int parameterCount) {
        for (Method method : methods) {
            if (methodName.equals(method.getName())
                    && method.getParameterTypes().length == parameterCount) {
                return method;
            }
        }
        return null;
    }
    
    public static boolean fieldHasAnnotation(@NotNull Field field,
            @NotNull Class annotationClass) {
        // Annotation instances are proxies implementing the annotation interface, so passing the
        // annotation type matches. Only annotations declared on the field are checked.
        for (Annotation annotation : field.getDeclaredAnnotations()) {
            if (annotationClass.isAssignableFrom(annotation.getClass())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Checks whether given object is <code>null</code> and if so, throws a NullPointerException,
     * otherwise just returns it and does not throw any exceptions.
     * 
     * @param value
     *            the object
     * @return the object itself, if it is not <code>null</code>
     * @throws NullPointerException
     *             if the object is <code>null</code>
     */
    @NotNull
    public static <T> T notNull(@Nullable T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
    
    /**
     * Checks whether given argument is <code>null</code> and if so, throws an
     * IllegalArgumentException with given name, otherwise just returns the object and does not
     * throw any exceptions.
     * 
     * @param argumentName
     *            the name of the argument
     * @param value
     *            the argument value
     * @return the argument value itself, if it is not <code>null</code>
     * @throws IllegalArgumentException
     *             if the argument value is <code>null</code>
     */
    @NotNull
    public static <T> T notNullArgument(@NotNull String argumentName, @Nullable T value) {
        if (value == null) {
            throw new IllegalArgumentException(argumentName + " cannot be null"); //$NON-NLS-1$
        }
        return value;
    }
    
}
