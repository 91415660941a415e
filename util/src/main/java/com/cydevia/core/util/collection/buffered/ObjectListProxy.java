package com.cydevia.core.util.collection.buffered;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Proxy for ObjectList.
 * It wakes up the underlying ObjectList before every operation, and after every operation
 * it puts it to sleep again. Only some operations are provided.
 * 
 * @see ObjectList
 */
public class ObjectListProxy<T> {
    
    private ObjectList objectList;
    
    public ObjectListProxy(@NotNull ObjectList objectList) {
        this.objectList = objectList;
    }
    
    @Nullable
    public T get(final int index) {
        try {
            wakeupWithRTE();
            // Unchecked cast: the element type is not verified here.
            return (T) objectList.get(index);
        } finally {
            objectList.sleep();
        }
    }
    
    public boolean add(T value) {
        try {
            wakeupWithRTE();
            return objectList.add(value);
        } finally {
            objectList.sleep();
        }
    }
    
    public int size() {
        try {
            wakeupWithRTE();
            return objectList.size();
        } finally {
            objectList.sleep();
        }
    }
    
    private void wakeupWithRTE() {
        try {
            objectList.wakeup();
        }
        catch (IOException e) {
            // Wraps the IOException so the proxy methods need not declare it.
            throw new RuntimeException(e);
        }
    }
}
