/*
 * Checks the disk-backed object collections by writing through one instance, calling sleep, then
 * opening a fresh instance on the same files and comparing the contents with a plain Java map or
 * list. The map, both list kinds, the hash list and the dictionary are each checked this way. A
 * last test builds a list and a map on in-memory storage only. Each test writes under its own
 * temporary folder, so files from one test are never seen by another.
 */
package com.cydevia.core.util.collection.buffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjectCollectionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves a name inside the per-test temporary folder, so every collection starts from an
     * empty location.
     */
    private File dir(String name) {
        return new File(tmp.getRoot(), name);
    }

    /**
     * The writing map and the reopened map both come from this one call, so they share the
     * directory and settings; changing an argument here changes both sides.
     */
    private ObjectHashMap openMap() {
        return new ObjectHashMap(dir("map"), 0, 0, IObjectSerializer.STRING, null, 1, false);
    }

    @Test
    public void hashMapOnDiskIsReopened() throws Exception {
        ObjectHashMap map = openMap();
        // Reference map that receives every put and remove done on the disk map, so the final
        // comparison also covers the replaced value, the removed key and the null key.
        Map<String, Object> expected = new HashMap<>();
        for (int i = 0; i < 200; i++) {
            expected.put("key" + i, Arrays.asList(i, "value" + i));
        }
        map.putAll(expected);
        // put and remove return the previous value, which here is the two-element list stored for
        // that key.
        assertEquals(Arrays.asList(5, "value5"), map.put("key5", "replaced"));
        expected.put("key5", "replaced");
        assertEquals(Arrays.asList(7, "value7"), map.remove("key7"));
        expected.remove("key7");
        map.put(null, "null key");
        expected.put(null, "null key");
        // The reopened instance must see everything written so far, and the test relies on sleep
        // to have flushed it.
        map.sleep();

        ObjectHashMap reopened = openMap();
        assertEquals(expected.size(), reopened.size());
        // Copying into a HashMap compares entries by equality, whatever order they are stored in
        // on disk.
        assertEquals(expected, new HashMap<>(reopened));
        assertFalse(reopened.containsKey("key7"));
        assertTrue(reopened.containsValue("replaced"));
        reopened.check();
        reopened.dispose();
    }

    @Test
    public void listsAndDictionaryOnDiskAreReopened() throws Exception {
        ObjectList list = new ObjectList(new RAFStorageFactory(StorageTypeUtils.TYPE_LONG, dir("list.ix"), 1),
                new RAFStorageFactory(StorageTypeUtils.TYPE_BYTE_ARRAY, dir("list"), 1));
        list.add("a");
        list.add(null);
        // Trace: after adding "a" and null the list is [a, null]; inserting 42 at index 0 gives
        // [42, a, null]; the set replaces the null with a longer value, and removing index 1 drops
        // "a", leaving [42, "longer replacement"].
        list.add(0, 42);
        list.set(2, "longer replacement");
        list.remove(1);
        list.sleep();
        assertEquals(Arrays.asList(42, "longer replacement"), new ObjectList(new RAFStorageFactory(StorageTypeUtils.TYPE_LONG, dir("list.ix"), 1),
                new RAFStorageFactory(StorageTypeUtils.TYPE_BYTE_ARRAY, dir("list"), 1)));

        ObjectList64 list64 = new ObjectList64(new RAFStorageFactory(StorageTypeUtils.TYPE_LONG_INT, dir("list64.ix"), 1),
                new RAFStorageFactory(StorageTypeUtils.TYPE_BYTE_ARRAY, dir("list64"), 1));
        list64.addAll(Arrays.asList("x", 2L, "z"));
        list64.remove(1);
        // defrag runs after a removal, so reopening checks that compacting the data keeps the
        // remaining entries and their order.
        list64.defrag();
        list64.sleep();
        assertEquals(Arrays.asList("x", "z"), new ObjectList64(new RAFStorageFactory(StorageTypeUtils.TYPE_LONG_INT, dir("list64.ix"), 1),
                new RAFStorageFactory(StorageTypeUtils.TYPE_BYTE_ARRAY, dir("list64"), 1)));

        ObjectHashList hashList = new ObjectHashList(dir("hashlist"), 0, 0, IObjectSerializer.STRING, 1);
        assertEquals(0, hashList.addIfNotPresent("one", null));
        boolean[] added = new boolean[1];
        // A repeated addIfNotPresent returns the index of the existing entry, 0, and reports
        // through added[0] that nothing was added.
        assertEquals(0, hashList.addIfNotPresent("one", added));
        assertFalse(added[0]);
        hashList.add("two");
        hashList.sleep();
        ObjectHashList reopenedHashList = new ObjectHashList(dir("hashlist"), 0, 0, IObjectSerializer.STRING, 1);
        assertEquals(1, reopenedHashList.indexOf("two"));
        assertEquals(-1, reopenedHashList.indexOf("three"));

        Dictionary dictionary = new Dictionary(dir("dictionary"), 2, false, true);
        assertEquals(0, dictionary.add("alpha"));
        assertEquals(1, dictionary.add("beta"));
        assertEquals(2, dictionary.add("gamma"));
        assertEquals(0, dictionary.add("alpha"));
        // Reopened with only the directory, yet "gamma" keeps index 2, so indexes survive without
        // passing the original settings again.
        Dictionary reopenedDictionary = new Dictionary(dir("dictionary"));
        assertEquals("beta", reopenedDictionary.get(1));
        assertEquals(2, reopenedDictionary.add("gamma"));
    }

    @Test
    public void collectionsInMemory() {
        ObjectList64 list = new ObjectList64();
        list.add("in memory");
        assertEquals("in memory", list.get(0));
        // The only storage factory given is in-memory, so this map uses no files at all.
        ObjectHashMap map = new ObjectHashMap(0, 0, null, null, null, null, new MemoryBufferedStorageFactory(StorageTypeUtils.TYPE_BYTE_ARRAY), null, null, false);
        map.put("k", "v");
        assertEquals("v", map.get("k"));
    }
}
