/*
 * Tests FileHelper and StreamUtils on files in a temporary folder. It copies, lists with a filter,
 * unpacks zips (skipping META-INF and refusing entries that climb out of the target), saves with a
 * backup, and updates a file under a lock. It also deletes, makes temp dirs and checks name
 * helpers. The stream tests read with a limit, compare streams read in unequal chunks and encode
 * strings.
 */
package com.cydevia.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

    /**
     * Each test gets a fresh root folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate entry name and content, so their count must be even or index i + 1 runs
     * past the end.
     */
    private File zip(String... namesAndContents) throws IOException {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void copyUnpackSaveAndDelete() throws Exception {
        File src = new File(tmp.getRoot(), "src");
        // The src folder is never created here, so writeString must create the missing parent
        // directories.
        FileHelper.writeString(new File(src, "a/one.txt"), "one");
        FileHelper.writeString(new File(src, "two.log"), "two");
        File dest = tmp.newFolder("dest");
        FileHelper.copyDirectory(src, dest, null);
        assertEquals("one", FileHelper.readToString(new File(dest, "a/one.txt")));
        // The one match, a/one.txt, sits in a subdirectory, so the listing has to descend into it;
        // two.log is left out by the filter.
        assertEquals(1, FileHelper.collectFiles(dest, true, (dir, name) -> !name.endsWith(".log")).size());

        File out = new File(tmp.getRoot(), "out");
        // With the last argument true, the META-INF entry is not written out.
        FileHelper.unpackZipFile(zip("META-INF/MANIFEST.MF", "m", "dir/file.txt", "content"), out, null, true);
        assertEquals("content", FileHelper.readToString(new File(out, "dir/file.txt")));
        assertFalse(new File(out, "META-INF").exists());
        try {
            // The entry name resolves outside out, so unpacking must throw and write nothing next
            // to it.
            FileHelper.unpackZipFile(zip("../evil.txt", "x"), out, null, false);
            fail();
        } catch (IOException expected) {
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }

        File saved = new File(tmp.getRoot(), "saved.txt");
        FileHelper.writeString(saved, "old");
        // The callback writes the new content; the earlier content is kept as one sibling file
        // whose name starts with "saved.txt.".
        FileHelper.safeSave(saved, file -> FileHelper.writeString(file, "new"), true);
        assertEquals("new", FileHelper.readToString(saved));
        File[] backups = tmp.getRoot().listFiles((dir, name) -> name.startsWith("saved.txt."));
        assertEquals(1, backups.length);
        assertEquals("old", FileHelper.readToString(backups[0]));

        // The reader returns the current text and the writer writes it with "!" added; the result
        // is "new!", not "newnew!", so the output replaces the file from its start.
        FileHelper.updateWithLock(saved, in -> new String(StreamUtils.suckStream(in, false)), (output, read) -> {
            output.write((read + "!").getBytes());
            return true;
        });
        assertEquals("new!", FileHelper.readWithLock(saved, in -> new String(StreamUtils.suckStream(in, false))));

        File tempDir = FileHelper.createTempDir("work", "", tmp.getRoot());
        assertTrue(tempDir.isDirectory());
        // dest still holds the copied tree, so the delete must remove its contents too.
        FileHelper.delete(dest);
        assertFalse(dest.exists());
        // Only the part after the last dot counts.
        assertEquals("gz", FileHelper.getExtension("a.tar.gz"));
        assertFalse(FileHelper.isValidFileName("a:b"));
    }

    @Test
    public void streams() throws Exception {
        byte[] data = new byte[3000];
        // All bytes are zero except the last, so a difference shows only at the very end.
        data[2999] = 9;
        assertEquals(1500, StreamUtils.suckStream(new ByteArrayInputStream(data), true, 1500).length);
        assertArrayEquals(data, StreamUtils.suckStreamThenClose(new ByteArrayInputStream(data)));
        assertTrue(StreamUtils.equalStreams(new ByteArrayInputStream(data), new ByteArrayInputStream(data.clone())));
        // The second stream differs only in the last byte.
        assertFalse(StreamUtils.equalStreams(new ByteArrayInputStream(data), new ByteArrayInputStream(new byte[3000])));
        // equal contents read in chunks of other sizes are still equal
        InputStream chunked = new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read returns at most 700 bytes (3000 = 4 × 700 + 200), so the two streams
                // deliver data in chunks of unequal size.
                return super.read(b, off, Math.min(len, 700));
            }
        };
        assertTrue(StreamUtils.equalStreams(new ByteArrayInputStream(data), chunked));
        // Decoding as UTF-8 gives back the non-ASCII character, so the string is encoded as UTF-8.
        assertEquals("ž", new String(StreamUtils.suckStreamThenClose(StreamUtils.getStringInputStream("ž")), "UTF-8"));
    }
}
