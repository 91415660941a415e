/*
 * Tests collection helpers (filter, map, split, string round trip), the sorted MemorySavingMap,
 * the lazily built ProxyCollection, a paged ListIterator, comparators and ByteArray equality. It
 * also tests reflection helpers that walk class hierarchies, read and write private fields, and
 * call private methods, and ThrowableUtils wrapping checked exceptions.
 */
package com.cydevia.core.util.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.core.util.ClassUtilities;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.ThrowableUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void collectionHelpers() {
        // Results are copied into lists so their order can be compared.
        assertEquals(Arrays.asList(2, 4), new ArrayList<>(CollectionsUtil.filter(Arrays.asList(1, 2, 3, 4), n -> n % 2 == 0)));
        assertEquals(Arrays.asList("1", "2"), new ArrayList<>(CollectionsUtil.map(Arrays.asList(1, 2), String::valueOf)));
        // Chunks of two, with the last chunk holding what is left.
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3)), CollectionsUtil.splitList(Arrays.asList(1, 2, 3), 2));
        assertEquals(Arrays.asList("a", "b"), CollectionsUtil.fromString(CollectionsUtil.toString(Arrays.asList("a", "b"))));
        assertEquals(Integer.valueOf(3), CollectionsUtil.getLast(Arrays.asList(1, 2, 3)));
        assertTrue(CollectionsUtil.isEmptyOrNull(null));

        // Keys are kept sorted: after inserting b, a, c and removing b, keySet is [a, c]. A put on
        // an existing key replaces its value, and the map equals a TreeMap copy.
        MemorySavingMap<String, Integer> map = new MemorySavingMap<>();
        map.put("b", 2);
        map.put("a", 1);
        map.put("c", 3);
        map.remove("b");
        map.put("a", 10);
        assertEquals(new TreeMap<>(map), map);
        assertEquals("[a, c]", map.keySet().toString());
        Iterator<?> entries = map.entrySet().iterator();
        entries.next();
        // The iterator's remove drops the first entry, "a".
        entries.remove();
        assertEquals("{c=3}", map.toString());

        final AtomicInteger created = new AtomicInteger();
        ProxyCollection lazy = new ProxyCollection(() -> {
            created.incrementAndGet();
            return new ArrayList<>(Arrays.asList("x"));
        });
        // The supplier is not called when the collection is built, only on first use, and later
        // calls use the same list.
        assertEquals(0, created.get());
        assertTrue(lazy.contains("x"));
        lazy.add("y");
        assertEquals(2, lazy.size());
        assertEquals(1, created.get());

        final List<Integer> data = Arrays.asList(0, 1, 2, 3, 4);
        final List<String> pages = new ArrayList<>();
        // Pages of two elements; getPage gets from inclusive and to exclusive.
        ListIterator<?> it = new AbstractPagedIterator(data, 2) {
            @Override
            protected List getPage(int from, int to) {
                pages.add(from + "-" + to);
                // The last page asks for 4-6, past the five elements, so both bounds are clamped
                // to the list size.
                return data.subList(Math.min(from, data.size()), Math.min(to, data.size()));
            }
        };
        List<Object> seen = new ArrayList<>();
        while (it.hasNext()) {
            seen.add(it.next());
        }
        assertEquals(data, seen);
        // Past the end, previous walks back through the same elements, 4 then 3.
        assertEquals(4, it.previous());
        assertEquals(3, it.previous());
        // containsAll rather than equals, since going back may load a page again.
        assertTrue(pages.toString(), pages.containsAll(Arrays.asList("0-2", "2-4", "4-6")));

        // The comparison ignores case: in plain character order "Banana" would come first, as 'B'
        // sorts before 'a'.
        assertTrue(new AlphabeticalComparator().compare("apple", "Banana") < 0);
        // Equality and hashCode go by the bytes' contents, not by array identity.
        assertEquals(new ByteArray(new byte[] { 1, 2 }), new ByteArray(new byte[] { 1, 2 }));
        assertEquals(new ByteArray(new byte[] { 1, 2 }).hashCode(), new ByteArray(new byte[] { 1, 2 }).hashCode());
    }

    /**
     * The private field and method are reached only through the reflection helpers.
     */
    private static class Base implements Serializable {
        private String secret = "hidden";

        private String describe(String prefix) {
            return prefix + secret;
        }
    }

    private static class Derived extends Base implements Comparable<Derived> {
        @Override
        public int compareTo(Derived o) {
            return 0;
        }
    }

    @Test
    public void reflectionAndThrowableHelpers() {
        // Supertypes come first, and each interface comes just before the class that declares it:
        // Serializable before Base, Comparable before Derived.
        assertEquals(Arrays.asList(Object.class, Serializable.class, Base.class, Comparable.class, Derived.class),
                Arrays.asList(ClassUtilities.createClassList(Derived.class)));
        // Serializable comes from Base and Comparable from Derived, and both are listed.
        assertArrayEquals(new Class[] { Serializable.class, Comparable.class }, ClassUtilities.createInterfacesList(Derived.class, true));

        Derived derived = new Derived();
        // The field is private to Base, so Base is named as the class that declares it.
        assertEquals("hidden", ObjectUtils.getValue(Base.class, derived, "secret"));
        // No class is named here, yet the field is still found in the superclass.
        ObjectUtils.setValue(derived, "secret", "changed");
        assertEquals("x:changed", ObjectUtils.invokeMethod(Base.class, derived, "describe", "x:"));
        assertTrue(ObjectUtils.equalsWithNull(null, null));
        assertFalse(ObjectUtils.equalsWithNull("a", null));
        // A string of whitespace counts as empty.
        assertTrue(ObjectUtils.emptyString("  "));
        try {
            ObjectUtils.notNullArgument("name", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        Exception checked = new Exception("checked");
        try {
            ThrowableUtils.rethrowAsUnchecked(checked);
            fail();
        } catch (RuntimeException e) {
            // The checked exception is carried as the cause of the unchecked one.
            assertSame(checked, e.getCause());
        }
    }
}
