package com.cydevia.core.util.locks;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.RunnableWEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.jetbrains.annotations.NotNull;

public class FileLock {

    private static final KeyLocks<String> PATH_LOCKS = new KeyLocks<>();

    /**
     * Blocks until an exclusive OS lock on the file is held, then runs the task. Closing the
     * stream releases the lock, even if the task throws.
     */
    public static <T> T runWith(@NotNull File file, @NotNull RunnableWEx<T> runnable) throws Exception {
        ensureFile(file);
        // Opening for writing truncates the file, so it holds no data and only serves as the lock.
        // The OS lock belongs to the whole JVM, so threads of this JVM take turns on the path first.
        try (KeyLocks<String>.KeyLock jvmLock = PATH_LOCKS.lock(file.getCanonicalPath())) {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                FileChannel channel = outputStream.getChannel();
                channel.lock();
                return runnable.runWEx();
            } finally {
                outputStream.close();
            }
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
