/*
 * Tests that ObjectMarshaller.serialize and deserialize round-trip a mixed list and a dynamic
 * proxy, and that isSerializable tells serializable objects from others.
 */
package com.cydevia.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ObjectMarshallerTest {

    /**
     * Public, static and Serializable, so a proxy using it can be written and read back; every
     * call answers with "called " and the method name.
     */
    public static class Handler implements InvocationHandler, Serializable {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            return "called " + method.getName();
        }
    }

    @Test
    public void roundTripsOutsideThePlatform() throws Exception {
        // new int[] { 2 }.length is 1, so the list is ["a", 1, 1].
        Object value = Arrays.asList("a", 1, new int[] { 2 }.length);
        assertEquals(value, ObjectMarshaller.deserialize(ObjectMarshaller.serialize(value)));

        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Callable.class, Serializable.class }, new Handler());
        // After the round trip, call() reaches the deserialized handler and answers "called call".
        assertEquals("called call", ((Callable<?>) ObjectMarshaller.deserialize(ObjectMarshaller.serialize(proxy))).call());

        assertTrue(ObjectMarshaller.isSerializable("text"));
        // A plain Object does not implement Serializable.
        assertFalse(ObjectMarshaller.isSerializable(new Object()));
    }
}
