package com.cydevia.core.util;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ClassUtilities {
    private ClassUtilities() {

    }

    /**
     * Cached arrays are returned as they are, so callers must not modify them.
     */
    private static final Map classListCache = Collections.synchronizedMap(new HashMap());
    private static final Map publicOnlyClassListCache = Collections.synchronizedMap(new HashMap());

    /**
     * Creates the chronological list of all the classes that <code>clazz</code>
     * derives from. This does include the superclasses and all the used
     * interfaces.
     * 
     * @param clazz
     * @return the chronological list of all classes in the derivation chain of
     *         <code>clazz</code>
     */
    public static Class[] createClassList(Class clazz) {
        return createClassList(clazz, false);
    }

    public static Class[] createClassList(Class clazz, boolean publicOnly) {
        Class[] cached = publicOnly ? (Class[]) publicOnlyClassListCache.get(clazz)
                : (Class[]) classListCache.get(clazz);
        if (cached != null) {
            return cached;
        }

        LinkedList list = new LinkedList(); // we use a linked list
        // not to waste time
        // expanding the array

        // first pass goes from the actual class to all the superclasses
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            // addFirst makes the list run from Object down to clazz.
            list.addFirst(c);
        }

        // now the second pass grabs all the interfaces of the classes
        // from the chain
        for (int i = 0; i < list.size(); i++) {
            // Interfaces are inserted at i, in front of the class, which moves to i + added.
            // Skipping by the count lands back on the class, so the inserted interfaces are never
            // expanded a second time.
            i += addInterfaces(list, i, (Class) list.get(i));
        }

        // Filtering happens after the full list is built, so public interfaces reached only
        // through non-public classes are still included.
        if (publicOnly) { // we remove non-public classes
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                if (!Modifier.isPublic(((Class) iterator.next()).getModifiers())) {
                    iterator.remove();
                }
            }
        }

        cached = (Class[]) list.toArray(new Class[list.size()]);
        if (publicOnly) {
            publicOnlyClassListCache.put(clazz, cached);
        } else {
            classListCache.put(clazz, cached);
        }
        return cached;
    }

    public static Class[] createInterfacesList(Class clazz, boolean publicOnly) {
        Class[] classes = createClassList(clazz, publicOnly);
        // Sized for the worst case. The result is then trimmed to the number of interfaces found.
        Class[] tmp = new Class[classes.length];
        int inum = 0;
        for (Class classe : classes) {
            if (classe.isInterface()) {
                tmp[inum++] = classe;
            }
        }

        Class[] ifaces = new Class[inum];
        System.arraycopy(tmp, 0, ifaces, 0, inum);
        return ifaces;
    }

    private static int addInterfaces(List list, int position, Class clazz) {
        Class[] faces = clazz.getInterfaces();
        int added = 0;
        for (Class face : faces) {
            // Each interface appears only once, at the first place it is reached from the Object
            // end.
            if (!list.contains(face)) {
                list.add(position + added, face);
                // super-interfaces are inserted in front of the interface itself
                added += addInterfaces(list, position + added, face);
                added++;
            }
        }
        return added;
    }

    /**
     * Gets the most specific common type of all the objects in the array.
     * 
     * @param objects
     *            the objects of which common most specific type we want to
     *            compute.
     * @return the most specific type (a class) that is assignableFrom for all
     *         objects in the array, or the component type of the array.
     * 
     * @see #getMostSpecificType(Object[], Class)
     */
    public static Class getMostSpecificType(Object[] objects) {
        return getMostSpecificType(objects, null);
    }

    /**
     * Gets the most specific common type of all the objects in the array. The
     * most specific common type must be assignable to the <code>mustBeSubtypeOf</code>
     * 
     * @param mustBeSubtypeOf
     *            Can be <code>null</code>. If not null the return value must be
     *            a subtype of this class.
     * 
     * @see #getMostSpecificType(Object[])
     */
    public static Class getMostSpecificType(Object[] objects, Class mustBeSubtypeOf) {
        // objects[0] must not be null. A null at a later index makes every type fail isInstance,
        // so the array component type is returned.
        Class arrayType = objects.getClass().getComponentType(); // the class of the array component type

        if (objects.length == 0) {
            return arrayType;
        }

        if (mustBeSubtypeOf == null) {
            mustBeSubtypeOf = arrayType;
        }

        Class[] typesToTest = createClassList(objects[0].getClass());

        // we go from the end of types so that we first test the most
        // specific (likely
        // to get rejected sooner)
        for (int i = typesToTest.length - 1; i >= 0; i--) {
            Class type = typesToTest[i];

            // at worst, we get to the type of the array
            if (type == arrayType) {
                return type;
            }

            if (mustBeSubtypeOf.isAssignableFrom(type)) { // it has to be subtype of mustBeSubtypeOf
                int j = 1;
                for (; j < objects.length; j++) { // test all the other objects in the array
                    if (!type.isInstance(objects[j])) {
                        break; // one is not assignable - fail the type
                    }
                }
                if (j == objects.length) {
                    return type; // all objects matched, let's return that type
                }
            }
        }

        return arrayType;
    }

    /**
     * Creates a new array with the source's contents, but with componentType
     * changed.
     * 
     * @param array
     *            the source array. Its elements must be assignable to
     *            the componentType, otherwise we'll error (actually
     *            ArrayStoreException)
     * @param componentType
     *            the new componentType we want.
     * @return a new array, contentwise copy of source, with new componentType.
     */
    public static Object[] changeComponentType(Object[] array, Class componentType) throws ClassCastException {
        // Shallow copy: the new array holds the same element references.
        Object[] result = (Object[]) Array.newInstance(componentType, array.length);
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }

}
