/*
 * Serializes and deserializes objects through object streams created by one shared marshaller SPI
 * instance, so every read and write in the class uses the same stream implementations. The
 * byte-array overloads delegate to the stream overloads, and isSerializable runs a full byte-array
 * round trip through both. Each stream method wraps its argument, performs a single write or read,
 * and hands the object stream to StreamUtils.safeClose in a finally block.
 */
package com.cydevia.core.util;

import com.cydevia.core.util.eclipse.EclipseObjectMarshallerSpiImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Marshals objects using the platform object streams provided by the marshaller SPI.
 * 
 */
public class ObjectMarshaller {
    
    /**
     * Fixed at class load; every static method in this class gets its object streams from this
     * instance.
     */
    private static final IObjectMarshallerSpi marshallerSpi = new EclipseObjectMarshallerSpiImpl();
    
    public static ObjectInputStream createPlatformOIS(InputStream decorated)
            throws IOException {
        return marshallerSpi.createPlatformOIS(decorated);
    }
    
    public static ObjectOutputStream createPlatformOOS(
            OutputStream decorated) throws IOException {
        return marshallerSpi.createPlatformOOS(decorated);
    }
    
    /**
     * Flushes before closing so buffered object data reaches out; the close runs even when
     * writeObject throws.
     */
    public static void serialize(Object o, OutputStream out)
            throws IOException {
        ObjectOutputStream oos = null;
        try {
            oos = createPlatformOOS(out);
            oos.writeObject(o);
            oos.flush();
        } finally {
            StreamUtils.safeClose(oos);
        }
    }
    
    public static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        serialize(o, baos);
        return baos.toByteArray();
    }
    
    public static Object deserialize(InputStream in)
            throws IOException, ClassNotFoundException {
        ObjectInputStream ois = null;
        try {
            ois = createPlatformOIS(in);
            return ois.readObject();
        } finally {
            StreamUtils.safeClose(ois);
        }
    }
    
    public static Object deserialize(byte[] bytes)
            throws IOException, ClassNotFoundException {
        return deserialize(new ByteArrayInputStream(bytes));
    }
    
    /**
     * Also reads the bytes back, so an object whose written form cannot be read back yields false
     * too; runtime exceptions are not caught and propagate to the caller.
     */
    public static boolean isSerializable(Object o) {
        try {
            ObjectMarshaller.deserialize(serialize(o));
            return true;
        } catch (IOException e) {
            // Ignore, not serializable
        } catch (ClassNotFoundException e) {
            // Ignore, not serializable
        }
        return false;
    }
    
    private ObjectMarshaller() {
        // Not instantiatable
    }
    
    /**
     * Implementations supply the object stream types that wrap a given raw stream.
     */
    public static interface IObjectMarshallerSpi {
        
        public ObjectInputStream createPlatformOIS(
                InputStream decorated) throws IOException;
        
        public ObjectOutputStream createPlatformOOS(
                OutputStream decorated) throws IOException;
        
    }
    
}
