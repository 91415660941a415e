/*
 * Combines an in-process ReentrantLock with an OS file lock, so one thread at a time across
 * processes holds the lock while the owning thread may re-enter. The Java lock is taken first and
 * guards count and outputStream. Only the outermost lock() opens the file and takes the channel
 * lock, and only the matching last unlock() closes the stream, which releases that file lock.
 */
package com.cydevia.core.util.locks;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * A reentrant lock that combines a Java lock with a file lock
 */
@SuppressWarnings("FieldCanBeLocal")
public class ReentrantFileLock extends AbstractLock {

    private final File lockFile;
    private final ReentrantLock lock;
    /**
     * Nesting depth of the holding thread; zero means no file is open.
     */
    private int count = 0;
    private FileOutputStream outputStream;

    public ReentrantFileLock(@NotNull File lockFile) {
        this.lockFile = lockFile;
        this.lock = new ReentrantLock();
    }

    @Override
    public void lock() {
        this.lock.lock();
        if (count == 0) {
            try {
                ensureFile(lockFile);
                // Opening for writing truncates the file, which carries no data.
                outputStream = new FileOutputStream(lockFile);
                FileChannel channel = outputStream.getChannel();
                // Blocks until no other process holds a lock on the file.
                channel.lock();
                count++;
            } catch (IOException ex) {
                // Release the Java lock and the file so a failed first lock leaves nothing held.
                StreamUtils.safeClose(outputStream);
                this.lock.unlock();
                throw new RuntimeException(ex);
            }
        } else {
            count++;
        }
    }

    @Override
    public void unlock() {
        // Checked before touching the Java lock, so an unmatched unlock throws without releasing
        // anything.
        if (count == 0) {
            throw new IllegalStateException("Can not unlock a lock, that is not locked.");
        }
        try {
            count--;
            if (count == 0) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private static void ensureFile(File file) throws IOException {
        if (!file.exists()) {
            FileHelper.mkdirs(file.getParentFile());
            try {
                file.createNewFile();
            } catch (IOException e) {
                // the file may have been created in the meantime
                if (!file.exists()) {
                    throw e;
                }
            }
        }
    }
}
