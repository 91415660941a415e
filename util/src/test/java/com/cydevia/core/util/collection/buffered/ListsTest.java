/*
 * Tests the buffered primitive lists (IntList, LongList, LongIntList, ByteArrayList, ObjectList)
 * in memory and on files. File storage comes through RAFStorageFactory or
 * FileBufferedStorageFactory. The tests check sorted inserts and searches, inserts in the middle,
 * and reopening a file after sleep. They also check refusal of a file with another version or
 * type, dispose, a DisposableContext that puts lists to sleep on close, a new file held in memory
 * until it grows large, and a mapped file that grows.
 */
package com.cydevia.core.util.collection.buffered;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.core.util.DisposableContext;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    @Test
    public void listsInMemory() {
        IntList ints = new IntList();
        // Ascending order; duplicates are kept.
        ints.setSorted(true, false);
        for (int value : new int[] { 5, 1, 9, 5, 3 }) {
            ints.add(value);
        }
        assertEquals(Arrays.asList(1, 3, 5, 5, 9), ints.toIntegerList(null));
        // The two 5s sit at indexes 2 and 3.
        assertArrayEquals(new int[] { 2, 3 }, ints.indexesOf(5));
        // A missing value gives minus its insertion point minus one: 6 would go at index 4, so -4
        // - 1 = -5.
        assertEquals(-5, ints.indexOf(6));
        assertEquals(9, ints.max());
        ints.clear();
        assertEquals(0, ints.size());

        LongList longs = new LongList();
        // 1L << 40 is outside the int range, so 64-bit storage is checked.
        longs.add(1L << 40);
        longs.add(0, -2L);
        assertEquals(-2L, longs.remove(0));
        assertEquals(1L << 40, longs.get(0));
        longs.clear();
        assertEquals(0, longs.size());

        LongIntList pairs = new LongIntList();
        for (int i = 0; i < 20; i++) {
            pairs.add(new LongInt(1000L * i, i));
        }
        // 20 pairs plus the one inserted at the front make 21, so the last pair moves to index 20.
        pairs.add(0, LongInt.MINUS);
        assertEquals(new LongInt(19000L, 19), pairs.get(20));
        assertEquals(LongInt.MINUS, pairs.remove(0));
        // set returns the pair it replaced.
        assertEquals(new LongInt(5000L, 5), pairs.set(5, new LongInt(1, 1)));
        assertEquals(20, pairs.size());
        pairs.clear();
        assertEquals(0, pairs.size());

        ByteArrayList bytes = new ByteArrayList();
        // add returns the byte offset where the array starts: 0, then 3 after the three bytes
        // before it.
        assertEquals(0, bytes.add(new byte[] { 1, 2, 3 }));
        assertEquals(3, bytes.add(new byte[] { 4 }));
        // Two bytes from offset 2 span both adds.
        assertArrayEquals(new byte[] { 3, 4 }, bytes.get(2, 2));
    }

    @Test
    public void bytesInsertedInTheMiddleMoveTheTail() throws Exception {
        // The same check runs in memory and on a file.
        for (ByteArrayList bytes : new ByteArrayList[] { new ByteArrayList(),
                new ByteArrayList(new RAFStorageFactory(StorageTypeUtils.TYPE_BYTE_ARRAY, file("insert"), 1)) }) {
            bytes.add("HELLO World".getBytes());
            // "HELLO" is five bytes, so the comma goes in before " World", which must move to make
            // room.
            bytes.add(5, ",".getBytes());
            assertEquals("HELLO, World", new String(bytes.get(0, (int) bytes.size())));
        }
    }

    @Test
    public void listsInMemoryWithAnInitialCapacityStartEmpty() {
        // The argument is a capacity, not a size.
        assertEquals(0, new IntList(10).size());
        assertEquals(0, new LongList(10).size());
        assertEquals(0, new LongIntList(10).size());
        assertEquals(0, new ByteArrayList(10).size());
        assertEquals(0, new IntList(10, new MemoryBufferedStorageFactory(StorageTypeUtils.TYPE_INT, true)).size());
        ObjectList objects = new ObjectList(10, 100);
        objects.add("a");
        assertEquals("a", objects.get(0));
    }

    @Test
    public void listsOnDiskAreReopened() throws Exception {
        IntList ints = new IntList(new RAFStorageFactory(StorageTypeUtils.TYPE_INT, file("ints"), 1));
        // With true as the second argument the order is descending: 4, 8, 6 read back as 8, 6, 4.
        ints.setSorted(true, true);
        for (int value : new int[] { 4, 8, 6 }) {
            ints.add(value);
        }
        LongIntList pairs = new LongIntList(new RAFStorageFactory(StorageTypeUtils.TYPE_LONG_INT, file("pairs"), 1));
        pairs.add(new LongInt(7L, 7));
        ByteArrayList bytes = new ByteArrayList(new RAFStorageFactory(StorageTypeUtils.TYPE_BYTE_ARRAY, file("bytes"), 1));
        bytes.add("hello".getBytes());
        // Each list is put to sleep before new lists open the same files.
        ints.sleep();
        pairs.sleep();
        bytes.sleep();

        IntList reopened = new IntList(new RAFStorageFactory(StorageTypeUtils.TYPE_INT, file("ints"), 1));
        reopened.setSorted(true, true);
        assertEquals(Arrays.asList(8, 6, 4), reopened.toIntegerList(null));
        // In 8, 6, 4 the value 6 is at index 1.
        assertEquals(1, reopened.indexOf(6));
        assertEquals(new LongInt(7L, 7), new LongIntList(new RAFStorageFactory(StorageTypeUtils.TYPE_LONG_INT, file("pairs"), 1)).get(0));
        assertArrayEquals("hello".getBytes(), new ByteArrayList(new RAFStorageFactory(StorageTypeUtils.TYPE_BYTE_ARRAY, file("bytes"), 1)).get(0, 5));

        try {
            // The file was written with version 1, and opening it as version 2 fails with a
            // VersionConflictException as the cause; the call to size is what opens it.
            new IntList(new RAFStorageFactory(StorageTypeUtils.TYPE_INT, file("ints"), 2)).size();
            fail();
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof VersionConflictException);
        }
        // a file of another type but the same version is refused and left as it is
        long length = file("pairs").length();
        try {
            new IntList(new RAFStorageFactory(StorageTypeUtils.TYPE_INT, file("pairs"), 1)).size();
            fail();
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("Invalid header"));
        }
        // The refused file keeps its length.
        assertEquals(length, file("pairs").length());
        // Dispose deletes the file, and later use of the list throws AlreadyDisposedException.
        reopened.dispose();
        assertTrue(!file("ints").exists());
        try {
            reopened.size();
            fail();
        } catch (AlreadyDisposedException expected) {
        }
    }

    @Test
    public void aLimitHeldInMemorySurvivesAReallocation() throws Exception {
        RAFStorageFactory factory = new RAFStorageFactory(StorageTypeUtils.TYPE_INT, file("limit"), 1);
        // The limit is set on the data held in memory and must still be there on the storage that
        // allocate returns.
        factory.getData().setLimit(2);
        assertEquals(2, factory.allocate(8, -1).getLimit());
    }

    @Test
    public void aContextPutsItsListsToSleep() throws Exception {
        RAFStorageFactory factory = new RAFStorageFactory(StorageTypeUtils.TYPE_LONG, file("longs"), 1, true);
        LongList longs;
        try (DisposableContext context = new DisposableContext()) {
            longs = new LongList(factory);
            longs.add(42L);
            longs.sleep();
            // registered with the context, so the list stays awake until the context closes
            assertTrue(factory.isWokenUp());
        }
        // Closing the context puts the storage to sleep.
        assertTrue(!factory.isWokenUp());
        // The value written before is still read back after the context put the list to sleep.
        assertEquals(42L, longs.get(0));
    }

    @Test
    public void aNewFileIsCachedUntilItGrowsLarge() throws Exception {
        ByteArrayList bytes = new ByteArrayList(new RAFStorageFactory(StorageTypeUtils.TYPE_BYTE_ARRAY, file("big"), 1));
        bytes.add("head".getBytes());
        // After the first add the file is still empty: the data of a new file is held in memory.
        assertEquals(0, file("big").length());
        // past the 10 MB threshold the cached new file is written and hands over to the file itself
        byte[] big = new byte[11 * 1024 * 1024];
        Arrays.fill(big, (byte) 7);
        bytes.add(big);
        bytes.add("tail".getBytes());
        bytes.sleep();

        ByteArrayList reopened = new ByteArrayList(new RAFStorageFactory(StorageTypeUtils.TYPE_BYTE_ARRAY, file("big"), 1));
        // The size is the big array plus the four bytes of "head" and the four of "tail".
        assertEquals(big.length + 8, reopened.size());
        assertArrayEquals("head".getBytes(), reopened.get(0, 4));
        assertArrayEquals(big, reopened.get(4, big.length));
        assertArrayEquals("tail".getBytes(), reopened.get(4 + big.length, 4));
    }

    @Test
    public void mappedFileGrowsAndIsMappedAgain() throws Exception {
        // 100 longs take 800 bytes, so the mapped file has to grow while they are added.
        LongList longs = new LongList(new FileBufferedStorageFactory(StorageTypeUtils.TYPE_LONG, file("mapped")));
        for (long i = 0; i < 100; i++) {
            longs.add(i * i);
        }
        longs.sleep();
        // After sleep, wakeup maps the file again, and the values are read back from it.
        longs.wakeup();
        assertEquals(100, longs.size());
        assertEquals(99L * 99, longs.get(99));
        longs.dispose();
    }
}
