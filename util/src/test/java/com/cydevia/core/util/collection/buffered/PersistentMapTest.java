/*
 * Checks the persistent map stack: PersistentMapImpl saving to a file and loading from it,
 * AsynchronousSavingPersistentMapImpl handing saves to a background saver, and
 * TimeBasedPersistentMap delaying them. Every read-back goes through a fresh instance opened on
 * the same file, so assertions see only what was written. One test holds the output stream shut
 * with a latch to fix how waiting threads and delete behave while a save is under way. The last
 * test runs a request directly on a PersistentMapSaver.
 */
package com.cydevia.core.util.collection.buffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call builds an independent map named "test" on the file; a new instance loads whatever
     * the last save wrote.
     */
    private PersistentMapImpl<String, Integer> open(File file) {
        return new PersistentMapImpl<>(new MapStorageFactoryImpl(FileStorage.create(file.toPath())), "test");
    }

    @Test
    public void savedMapIsReadBackByANewInstance() {
        File file = new File(tmp.getRoot(), "maps/one.ser");
        PersistentMapImpl<String, Integer> map = open(file);
        assertTrue(map.isEmpty());
        map.put("a", 1);
        // A null value is kept as an entry: the reopened map has size 2, counting "a" and "n".
        map.put("n", null);
        map.put("gone", 3);
        assertEquals(Integer.valueOf(3), map.remove("gone"));
        // put and remove mark the map as modified; save clears the mark.
        assertTrue(map.modifiedFromLastSave());
        map.save();
        assertFalse(map.modifiedFromLastSave());

        PersistentMapImpl<String, Integer> read = open(file);
        assertEquals(2, read.size());
        assertEquals(Integer.valueOf(1), read.get("a"));
        assertNull(read.get("n"));
        // computeIfNull fills in a key that exists but maps to null, here with 7.
        assertEquals(Integer.valueOf(7), read.computeIfNull("n", key -> 7, null));
        assertTrue(read.removeIfExists("a"));
        assertFalse(read.removeIfExists("a"));
        // After "a" is removed, "n" is the only entry, so the first next() reaches it and setValue
        // writes 8 back into the map.
        read.iterateEntries(entries -> entries.next().setValue(8));
        read.save();
        assertEquals(Integer.valueOf(8), open(file).get("n"));
        // a shorter save leaves no stale bytes behind
        long full = file.length();
        read.clear();
        read.save();
        assertTrue(file.length() < full);

        // After delete, a fresh instance on the same file starts empty.
        read.delete();
        assertTrue(open(file).isEmpty());
    }

    @Test
    public void asynchronousAndTimeBasedSaving() {
        File file = new File(tmp.getRoot(), "async.ser");
        AsynchronousSavingPersistentMapImpl<String, Integer> async = new AsynchronousSavingPersistentMapImpl<>(open(file));
        async.put("x", 1);
        // save only queues the write; waitUntilSaveFinished blocks until it is done, so the file
        // can be read back right away.
        async.save();
        async.waitUntilSaveFinished();
        assertEquals(Integer.valueOf(1), open(file).get("x"));
        async.put("y", 2);
        // The read right after forceSave, with no wait, shows the write has finished by the time
        // forceSave returns.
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

    @Test
    public void waitersAndDeleteFollowTheSaveUnderWay() throws Exception {
        File file = new File(tmp.getRoot(), "slow.ser");
        // The gate keeps createBufferedOutputStream blocked, so the save stays under way until
        // countDown is called.
        CountDownLatch gate = new CountDownLatch(1);
        FileStorage storage = FileStorage.create(file.toPath());
        // Wrapper that forwards everything to the real file storage; only opening the output
        // stream waits for the gate.
        FileStorage slow = new FileStorage() {
            @Override
            public BufferedOutputStream createBufferedOutputStream() throws IOException {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return storage.createBufferedOutputStream();
            }

            @Override
            public BufferedInputStream createBufferedInputStream() throws IOException {
                return storage.createBufferedInputStream();
            }

            @Override
            public boolean fileExists() {
                return storage.fileExists();
            }

            @Override
            public void delete() {
                storage.delete();
            }
        };
        AsynchronousSavingPersistentMapImpl<String, Integer> async = new AsynchronousSavingPersistentMapImpl<>(
                new PersistentMapImpl<>(new MapStorageFactoryImpl(slow), "slow"));
        async.put("x", 1);
        async.save();
        List<Thread> threads = new ArrayList<>();
        threads.add(new Thread(async::waitUntilSaveFinished));
        threads.add(new Thread(async::waitUntilSaveFinished));
        // The third thread deletes through a time-based wrapper while the slow save is still
        // pending.
        threads.add(new Thread(new TimeBasedPersistentMap<>(async)::delete));
        threads.forEach(Thread::start);
        // Polls only the two waiting threads until both are parked, so they are waiting on the
        // pending save before the gate opens; the delete thread is not awaited.
        for (int i = 0; i < 2; i++) {
            while (threads.get(i).getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        gate.countDown();
        for (Thread thread : threads) {
            // Bounded join: a thread still alive after five seconds means a waiter or the delete
            // got stuck behind the save.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        // the delete came after the save under way, so nothing is left
        assertFalse(file.exists());
    }

    @Test
    public void eachSaverRunsItsOwnRequests() throws Exception {
        PersistentMapSaver first = new PersistentMapSaver();
        // A second saver exists alongside the first; the request handed to the first must still
        // run, which the latch proves.
        new PersistentMapSaver();
        CountDownLatch saved = new CountDownLatch(1);
        // The SaveRequest callback counts the latch down once the save is done; the extra Runnable
        // passed here does nothing.
        first.addSaveRequest(new AsynchronousSavingPersistentMapImpl.SaveRequest(open(new File(tmp.getRoot(), "first.ser")), saved::countDown), () -> {
        });
        assertTrue(saved.await(5, TimeUnit.SECONDS));
    }
}
