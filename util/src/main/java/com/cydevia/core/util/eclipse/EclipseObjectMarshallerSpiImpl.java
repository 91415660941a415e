package com.cydevia.core.util.eclipse;

import com.cydevia.core.util.ObjectMarshaller;
import com.cydevia.core.util.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class EclipseObjectMarshallerSpiImpl implements ObjectMarshaller.IObjectMarshallerSpi {

    private static class EclipseClObjectInputStream extends ObjectInputStream {
        public EclipseClObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        /*
         * Loads the class through the bundle written to the stream before the
         * class descriptor; falls back to the default resolution if that fails.
         */
        @Override
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            Class clazz = null;
            try {
                clazz = resolveClass(desc.getName());
            } catch (ClassNotFoundException e) {
                // Ignore exception and call super class
            }

            if (clazz == null) {
                return super.resolveClass(desc);
            } else {
                return clazz;
            }
        }

        /**
         * Overriding method from <code>ObjectInputStream</code> for dynamic class
         * loading support. Reads the bundle of the proxy class and the bundle of
         * each interface, as written by
         * <code>EclipseClObjectOutputStream#annotateProxyClass(Class)</code>.
         * 
         * @throws IOException
         * @throws ClassNotFoundException
         * @param interfaces
         *            - names of the interfaces of the proxy class
         * 
         * @return proxy <code>java.lang.Class</code> implementing the interfaces
         */
        @Override
        protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {

            Bundle bundle = readBundle();

            ClassLoader proxyLoader;
            if (bundle != null) {
                proxyLoader = Platform.getPluginRegistry().getPluginDescriptor(bundle.getSymbolicName()).getPluginClassLoader();
            } else {
                // fall back
                proxyLoader = EclipseObjectMarshallerSpiImpl.class.getClassLoader();
            }

            ClassLoader nonPublicLoader = null;
            boolean hasNonPublicInterface = false;
            Class[] classObjs = new Class[interfaces.length];
            for (int i = 0; i < interfaces.length; i++) {
                Class intf = resolveClass(interfaces[i]);
                if ((intf.getModifiers() & Modifier.PUBLIC) == 0) {
                    if (hasNonPublicInterface) {
                        if (nonPublicLoader != intf.getClassLoader()) {
                            throw new IllegalAccessError("conflicting non-public interface class loaders");
                        }
                    } else {
                        nonPublicLoader = intf.getClassLoader();
                        hasNonPublicInterface = true;
                    }
                }
                classObjs[i] = intf;
            }
            try {
                return Proxy.getProxyClass(hasNonPublicInterface ? nonPublicLoader : proxyLoader, classObjs);
            } catch (IllegalArgumentException e) {
                throw new ClassNotFoundException(null, e);
            }
        }

        private Class resolveClass(String name) throws ClassNotFoundException, IOException {
            Bundle bundle = readBundle();
            return bundle != null ? bundle.loadClass(name) : Class.forName(name);
        }

        private Bundle readBundle() throws IOException, ClassNotFoundException {
            Bundle bundle = null;
            Object bundleName = readObject();
            if (bundleName instanceof String) {
                bundle = Platform.getBundle((String) bundleName);
                if (bundle == null) {
                    throw new IllegalStateException("Cannot find bundle with name '" + bundleName + "'");
                }
            } else {
                if (bundleName != null) {
                    throw new IllegalStateException("Cannot determine bundle name, stream was not marshalled properly; read: " + bundleName);
                }
            }
            return bundle;
        }
    }

    private static class EclipseClObjectOutputStream extends ObjectOutputStream {
        /**
         * Constructor that initializes superclass - does not do any actual work
         * 
         * @param out
         *            - output stream to be decorated
         * @throws IOException
         */
        public EclipseClObjectOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        /**
         * Adds information about the ClassLoader of a <code>Class clazz</code>,
         * upon unmarshalling, to be used for creating a new
         * <code>java.lang.Class</code> from a <code>java.io.ObjectInputStream</code>
         * 
         * @see EclipseClObjectInputStream#resolveClass(ObjectStreamClass)
         * @param clazz
         */
        @Override
        protected void annotateClass(Class clazz) throws IOException {
            writeClassLoader(clazz);
            super.annotateClass(clazz);
        }

        /**
         * Adds information about the ClassLoader of a <code>Class clazz</code>,
         * upon unmarshalling, to be used for creating a new
         * <code>java.lang.Class</code> from a <code>java.io.ObjectInputStream</code>
         * Also, adds information about the ClassLoaders of Proxy's interface
         * 
         * @see EclipseClObjectInputStream#resolveProxyClass(String[])
         * @param clazz
         */
        @Override
        protected void annotateProxyClass(Class clazz) throws IOException {
            // write class Loader for proxy
            writeClassLoader(clazz);

            // write class loader of each interface of the proxy
            Class[] interfaces = clazz.getInterfaces();
            for (Class iface : interfaces) {
                writeClassLoader(iface);
            }

            super.annotateProxyClass(clazz);
        }

        private void writeClassLoader(Class clazz) throws IOException {
            writeObject(getBundleSymbolicNameForClassLoader(clazz.getClassLoader()));
        }

        /**
         * Attempts to find bundle symbolic name for an appropriate class loader. If
         * no such bundle can be found, {@link NotSerializableException} will be
         * thrown.
         * 
         * @param cl
         * @return bundle symbolic name or <strong>null</strong> if <code>cl</code> is
         *         <code>null</code>
         */
        private String getBundleSymbolicNameForClassLoader(ClassLoader cl) throws IOException {
            Bundle bundle = null;
            if (cl == null) {
                return null;
            } else {
                Throwable t = null;
                boolean bError = false;
                try {
                    Class clLoader = cl.getClass();
                    String cn = clLoader.getName();
                    if (cn.endsWith("EclipseClassLoader")) {
                        bError = true;

                        // the host data is obtained via the superclass of the loader,
                        // the bundle via the superclass of the host data
                        Object hostData = ObjectUtils.invokeMethod(clLoader.getSuperclass(), cl, "getHostData");
                        bundle = (Bundle) ObjectUtils.invokeMethod(hostData.getClass().getSuperclass(), hostData, "getBundle");

                    } else if (cn.endsWith("DefaultClassLoader") || cn.endsWith("EquinoxClassLoader")) {
                        bError = true;
                        bundle = (Bundle) ObjectUtils.invokeMethod(clLoader, cl, "getBundle");
                        if (bundle == null) {
                            // Equinox 3.3's DefaultClassLoader has no getBundle; its delegate, the
                            // bundle loader, knows the bundle
                            Object delegate = ObjectUtils.invokeMethod(clLoader, cl, "getDelegate");
                            bundle = (Bundle) ObjectUtils.invokeMethod(null, delegate, "getBundle");
                        }
                    }
                } catch (Throwable ex) {
                    t = ex;
                }
                if (bundle == null && bError) {
                    NotSerializableException nse = new NotSerializableException("Cannot determine bundle symbolic name for class loader: " + cl);
                    if (t != null) {
                        nse = (NotSerializableException) nse.initCause(t);
                    }
                    throw nse;
                } else {
                    return bundle == null ? null : bundle.getSymbolicName();
                }
            }
        }
    }

    @Override
    public ObjectInputStream createPlatformOIS(InputStream decorated) throws IOException {
        return new EclipseClObjectInputStream(decorated);
    }

    @Override
    public ObjectOutputStream createPlatformOOS(OutputStream decorated) throws IOException {
        return new EclipseClObjectOutputStream(decorated);
    }
}
