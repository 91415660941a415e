package com.cydevia.core.util.collection.buffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PersistentMapImpl<String, Integer> open(File file) {
        return new PersistentMapImpl<>(new MapStorageFactoryImpl(FileStorage.create(file.toPath())), "test");
    }

    @Test
    public void savedMapIsReadBackByANewInstance() {
        File file = new File(tmp.getRoot(), "maps/one.ser");
        PersistentMapImpl<String, Integer> map = open(file);
        assertTrue(map.isEmpty());
        map.put("a", 1);
        map.put("n", null);
        map.put("gone", 3);
        assertEquals(Integer.valueOf(3), map.remove("gone"));
        assertTrue(map.modifiedFromLastSave());
        map.save();
        assertFalse(map.modifiedFromLastSave());

        PersistentMapImpl<String, Integer> read = open(file);
        assertEquals(2, read.size());
        assertEquals(Integer.valueOf(1), read.get("a"));
        assertNull(read.get("n"));
        assertEquals(Integer.valueOf(7), read.computeIfNull("n", key -> 7, null));
        assertTrue(read.removeIfExists("a"));
        assertFalse(read.removeIfExists("a"));
        read.iterateEntries(entries -> entries.next().setValue(8));
        read.save();
        assertEquals(Integer.valueOf(8), open(file).get("n"));

        read.delete();
        assertTrue(open(file).isEmpty());
    }

    @Test
    public void asynchronousAndTimeBasedSaving() {
        File file = new File(tmp.getRoot(), "async.ser");
        AsynchronousSavingPersistentMapImpl<String, Integer> async = new AsynchronousSavingPersistentMapImpl<>(open(file));
        async.put("x", 1);
        async.save();
        async.waitUntilSaveFinished();
        assertEquals(Integer.valueOf(1), open(file).get("x"));
        async.put("y", 2);
        async.forceSave();
        assertEquals(Integer.valueOf(2), open(file).get("y"));

        TimeBasedPersistentMap<String, Integer> timed = new TimeBasedPersistentMap<>(async);
        timed.put("z", 3);
        timed.save();
        // the save is delayed until the map has been quiet for a while; a forced save is not
        timed.forceSaveSynchronous();
        assertEquals(Integer.valueOf(3), open(file).get("z"));
        timed.delete();
        assertTrue(open(file).isEmpty());
    }
}
