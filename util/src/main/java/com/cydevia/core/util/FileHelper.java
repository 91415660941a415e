package com.cydevia.core.util;

import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for file operations
 */
public class FileHelper {
    private static final Logger log = Logger.getLogger(FileHelper.class);

    private FileHelper() {
    }

    /**
     * Chunk size for every copy helper here. It is allocated once per call.
     */
    public static final int BUF_LEN = 100000;

    /**
     * Copy all files from specified dir to new one
     * 
     * @param srcDir
     *            source directory
     * @param destDir
     *            destination directory
     * @param filter
     *            file filter which decides which objects should be copied (files/folders)
     * @throws IOException
     */
    public static void copyDirectory(File srcDir, File destDir, FileFilter filter) throws IOException {
        for (File srcDirFile : srcDir.listFiles()) {
            File newFile = new File(destDir, srcDirFile.getName());
            if (filter == null || filter.accept(newFile)) {
                if (srcDirFile.isDirectory()) {
                    newFile.mkdir();
                    copyDirectory(srcDirFile, newFile, filter);
                } else {
                    copyFile(srcDirFile, newFile);
                }
            }
        }
    }

    /**
     * Copy file
     * 
     * @param srcFile
     *            source file
     * @param newFile
     *            destination file
     * @throws IOException
     */
    public static void copyFile(File srcFile, File newFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(srcFile);
            os = new FileOutputStream(newFile);
            copyStreams(is, os);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Closes the input stream too, unlike copyStreamToFileNoClose.
     */
    public static void copyStreamToFile(InputStream is, File newFile) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(newFile);
            copyStreams(is, os);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void copyStreamToFileNoClose(InputStream is, File newFile) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(newFile);
            copyStreams(is, os);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Closes the caller's output stream when done.
     */
    public static void copyFileToStream(File srcFile, OutputStream os) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(srcFile);
            copyStreams(is, os);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copy content of the specified input stream to the specified output stream.
     * 
     * @param is
     *            source stream
     * @param os
     *            storage stream
     * @throws IOException
     */
    public static void copyStreams(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[BUF_LEN];
        int len;
        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
    }

    /**
     * Copies at most maxLen bytes and stops early at end of input. A maxLen of zero or less copies
     * nothing. For example, maxLen 250000 reads at most 100000, 100000, then 50000. The int cast
     * cannot overflow because the value is capped at buf.length.
     */
    public static void copyStreams(InputStream is, OutputStream os, long maxLen) throws IOException {
        byte[] buf = new byte[BUF_LEN];
        int len;
        while (maxLen > 0 && (len = is.read(buf, 0, (int) Math.min(buf.length, maxLen))) != -1) {
            os.write(buf, 0, len);
            maxLen -= len;
        }
    }

    /**
     * Reads the whole stream into memory and leaves in open. available() only sizes the initial
     * buffer.
     */
    public static ByteArrayInputStream cloneInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(in.available());
        FileHelper.copyStreams(in, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    public static void copyReaderToWriter(Reader r, Writer w) throws IOException {
        char[] buf = new char[BUF_LEN];
        int len;
        while ((len = r.read(buf)) != -1) {
            w.write(buf, 0, len);
        }
    }

    /**
     * Collect files from specified dir
     * 
     * @param parentDir
     *            parent folder for search
     * @param includeSubdirs
     *            flag for search in subdirectories
     * @param filter
     *            files filter
     * @return all files matching the filter
     */
    public static Collection<File> collectFiles(File parentDir, boolean includeSubdirs, FilenameFilter filter) {
        // listFiles applies the filter to directories as well. A directory the filter rejects is
        // not searched.
        File[] children = parentDir.listFiles(filter);
        Collection<File> result;
        // The recursive branch returns only files. The flat branch returns a fixed-size list that
        // may include directories.
        if (includeSubdirs) {
            result = new LinkedList<File>();
            for (File element : children) {
                if (element.isDirectory()) {
                    result.addAll(collectFiles(element, includeSubdirs, filter));
                } else {
                    if (filter == null || filter.accept(parentDir, element.getName())) {
                        result.add(element);
                    }
                }
            }
        } else {
            result = Arrays.asList(children);
        }
        return result;
    }

    /**
     * Delete specified file
     * 
     * @param file
     *            file to delete
     * @throws IOException
     */
    public static void delete(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                // Null means the directory could not be listed. It is reported rather than treated
                // as empty.
                if (files == null) {
                    throw new IOException("Failed to delete file: " + file.getAbsolutePath());
                }
                for (File child : files) {
                    delete(child);
                }
            }
            if (!file.delete()) {
                throw new IOException("Failed to delete file: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Create directories
     * 
     * @param dir
     *            a directory to create
     * @throws IOException
     */
    public static void mkdirs(File dir) throws IOException {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }
        if (dir.isDirectory()) {
            return;
        }
        // The canonical form resolves "..", so the recursion walks real ancestors up to the root.
        File canonDir = dir.getCanonicalFile();
        File parentDir = canonDir.getParentFile();
        if (parentDir != null) {
            mkdirs(parentDir);
        }
        if (!canonDir.mkdir()) {
            // in MT environment, we suppose several threads can create same directory
            // so after trying to create directory, if it still does not exists, exception is thrown.
            if (!canonDir.isDirectory()) {
                throw new IOException("Failed to create directories: " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * Rename specified file or dir to dest
     * 
     * @param file
     *            file to rename
     * @param dest
     *            dest file
     * @throws IOException
     */
    public static void rename(File file, File dest) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }
        if (file.isDirectory()) {
            FileUtils.moveDirectory(file, dest);
        } else {
            FileUtils.moveFile(file, dest);
        }
    }

    /**
     * Compute and return relative path how to get from current file to specified dest file
     * 
     * @param current
     *            path to current file
     * @param dest
     *            path to dest file
     * @return relative path how to get from current file to specified dest file
     */
    public static String getRelativeFilePath(File current, File dest) {
        if (current == null) {
            throw new IllegalArgumentException("current is null");
        }
        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }
        List<File> curList = fileToList(current);
        List<File> destList = fileToList(dest);

        int i;
        for (i = 0; i < Math.min(curList.size(), destList.size()); i++) {
            if (!curList.get(i).equals(destList.get(i))) {
                break;
            }
        }

        StringBuffer ret = new StringBuffer();
        for (int j = 0; j < curList.size() - i; j++) {
            if (ret.length() > 0) {
                ret.append(File.separatorChar);
            }
            ret.append("..");
        }

        for (int j = i; j < destList.size(); j++) {
            File f = destList.get(j);
            if (ret.length() > 0) {
                ret.append(File.separatorChar);
            }
            ret.append(f.getName());
        }
        return ret.toString();
    }

    /**
     * Return list of file ancestors (sequentially to root)
     * 
     * @param f
     *            file
     * @return list of file ancestors (sequentially to root)
     */
    private static List<File> fileToList(File f) {
        List<File> ret = new ArrayList<File>();
        for (; f != null; f = f.getParentFile()) {
            // Inserts at the head, so the list runs from the root down to f.
            ret.add(0, f);
        }
        return ret;
    }

    /**
     * 
     * Saving interface used by {@link FileHelper#safeSave(File, ISafeSaver)}
     * 
     */
    public interface ISafeSaver {
        /**
         * Save to specified file
         * 
         * @param file
         *            a file where data are saved
         * @throws IOException
         *             when an error occurs
         */
        void save(File file) throws IOException;
    }

    /**
     * Save a file using the given saver.
     * 
     * @param file
     *            a final file to save
     * @param saver
     *            an instance performing actual file saving
     * @throws IOException
     */
    public static void safeSave(File file, ISafeSaver saver) throws IOException {
        safeSave(file, saver, false);
    }

    /**
     * The backup name is the absolute path plus "." plus a 14-digit timestamp. It has one-second
     * resolution.
     */
    private static final DateFormat TIMESTAMPED_BACKUP = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMddHHmmss"));
    private static final String EXTENSION_DELIM = ".";

    /**
     * Construct file name for a file backup made at current date/time
     * 
     * @param f
     *            a file to create backup
     * @return backup file name
     */
    private static File getTimestampedBackup(File f) {
        if (f == null) {
            throw new IllegalArgumentException("f is null");
        }
        return new File(f.getAbsolutePath() + EXTENSION_DELIM + TIMESTAMPED_BACKUP.format(new Date()));
    }

    /**
     * Save a file using the given saver.<br>
     * To create a time-stamped backup, set the #backup param to true.
     * 
     * @param file
     *            a final file to save
     * @param saver
     *            an instance performing actual file saving
     * @param backup
     *            whether to create a file backup
     * @throws IOException
     */
    public static void safeSave(File file, ISafeSaver saver, boolean backup) throws IOException {
        safeSave(file, saver, backup, false);
    }

    /**
     * Save a file using the given saver.<br>
     * To create the backup file, set the #backup param to true + and set the #deleteBackup to immediately remove the backup file after
     * successful save.
     * 
     * @param file
     *            a final file to save
     * @param saver
     *            an instance performing actual file saving
     * @param backup
     *            whether to create a file backup
     * @param deleteBackup
     *            whether to delete backup even if successful, or leave the backup alone to user cleanup
     * @throws IOException
     */
    public static void safeSave(File file, ISafeSaver saver, boolean backup, boolean deleteBackup) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (saver == null) {
            throw new IllegalArgumentException("saver is null");
        }
        File backupFile = null;
        if (backup && file.exists()) {
            backupFile = getTimestampedBackup(file);
            // A backup with the same name already exists from the same second. The fallback uses a
            // fresh temp name in the same directory.
            if (!backupFile.createNewFile()) {
                backupFile = File.createTempFile(backupFile.getName(), "", backupFile.getParentFile());
            }
            if (log.isDebugEnabled()) {
                log.debug("backing up " + file + " as " + backupFile);
            }
            copyFile(file, backupFile);
        }
        saver.save(file);
        if (deleteBackup && backupFile != null) {
            // nothing we can do if this fails
            backupFile.delete();
        }
    }

    /**
     * Uses the last dot anywhere in the string, so "a.tar.gz" gives "gz". Pass a bare name,
     * because a dot in a directory part counts too. No dot gives "".
     */
    public static String getExtension(String filename) {
        int lastDotIdx = filename.lastIndexOf(EXTENSION_DELIM);
        if (lastDotIdx >= 0) {
            return filename.substring(lastDotIdx + 1);
        }
        return "";
    }

    public static String removeExtension(String filename) {
        int lastDotIdx = filename.lastIndexOf(EXTENSION_DELIM);
        if (lastDotIdx >= 0) {
            return filename.substring(0, lastDotIdx);
        }
        return filename;
    }

    public static long getFreeSpace(File f) {
        return f.getFreeSpace();
    }

    public static long getCapacity(File f) {
        return f.getTotalSpace();
    }

    @NotNull
    public static File createTempDir(String prefix, String suffix, File directory) throws IOException {
        File tmp;
        try {
            tmp = File.createTempFile(prefix, suffix, directory);
        } catch (IOException e) {
            // Retry with uuid appended
            tmp = File.createTempFile(prefix + UUID.nextUUID(), suffix, directory);
        }
        tmp.delete();
        tmp.mkdirs();
        return tmp;
    }

    /**
     * Always closes the zip. The ZipFile overload leaves closing to its caller.
     */
    public static void unpackZipFile(File srcFile, File destDir, FileFilter filter, boolean skipMetaInf) throws IOException {
        ZipFile zipFile = new ZipFile(srcFile);
        try {
            unpackZipFile(zipFile, destDir, filter, skipMetaInf);
        } finally {
            zipFile.close();
        }
    }

    public static void unpackZipFile(ZipFile zipFile, File destDir, FileFilter filter, boolean skipMetaInf) throws IOException {
        for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String entryName = entry.getName();
            // Checked before separators are converted, because zip entry names always use '/'.
            if (skipMetaInf && ("META-INF".equals(entryName) || entryName.startsWith("META-INF/"))) {
                continue;
            }
            entryName = entryName.replace('/', File.separatorChar);
            File destFile = new File(destDir, entryName);
            // reject entries that would be extracted outside of the destination directory
            String destDirPath = destDir.getCanonicalPath();
            String destFilePath = destFile.getCanonicalPath();
            // The trailing separator keeps a sibling such as /out2 from passing as inside /out. An
            // entry resolving to destDir itself is allowed.
            if (!destFilePath.equals(destDirPath) && !destFilePath.startsWith(destDirPath + File.separator)) {
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
            }
            if (filter != null && !filter.accept(destFile)) {
                continue;
            }

            if (entry.isDirectory()) {
                destFile.mkdirs();
            } else {
                // Parents are created because an archive need not contain entries for its
                // directories.
                destFile.getParentFile().mkdirs();
                copyStreamToFile(zipFile.getInputStream(entry), destFile);
            }
        }
    }

    /**
     * Returns false if any listed character appears. An empty name counts as valid.
     */
    public static boolean isValidFileName(String fileName) {
        return !containsChar(fileName, "\\/:*?\"<>|;`~\'#\n\r");
    }

    private static boolean containsChar(String s, String chars) {
        for (int i = 0; i < chars.length(); i++) {
            if (s.indexOf(chars.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public static String readToString(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        InputStream in = new FileInputStream(file);
        return StringUtils.readToString(in);
    }

    /**
     * A null string writes an empty file. The text is UTF-8 and overwrites existing content. The
     * file needs a parent path, or mkdirs throws IllegalArgumentException.
     */
    public static void writeString(@NotNull File file, @Nullable String s) throws IOException {
        mkdirs(file.getParentFile());
        if (s == null) {
            s = "";
        }
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(s);
        } finally {
            writer.close();
        }
    }

    /**
     * Shares updateWithLock's locking, so the file is created empty if missing. The writer writes
     * nothing and returns false, so the content is left as is. The array carries the result out of
     * the anonymous class.
     */
    public static <T> T readWithLock(@NotNull File file, @NotNull final IReader<T> reader) throws IOException {
        final Object[] result = new Object[1];
        FileHelper.updateWithLock(file, reader, new IWriter<T>() {
            @Override
            public boolean write(OutputStream out, T readData) throws IOException {
                result[0] = readData;
                return false; // do not write again
            }
        });
        //noinspection unchecked
        return (T) result[0];
    }

    public static <T> void updateWithLock(@NotNull File file, @Nullable IReader<T> reader, @Nullable IWriter<T> writer) throws IOException {
        updateWithLock(file, reader, writer, false, false);
    }

    public static <T> void updateWithLock(@NotNull File file, @Nullable IReader<T> reader, @Nullable IWriter<T> writer, boolean backup, boolean deleteBackup) throws IOException {
        if (reader == null && writer == null) {
            throw new IllegalArgumentException("reader and writer are both null");
        }
        ensureFile(file);

        // channel.lock() takes an exclusive lock on the whole file and blocks until it is granted.
        // FileChannel throws OverlappingFileLockException if this JVM already holds an overlapping
        // lock. Closing rwFile releases the lock.
        RandomAccessFile rwFile = new RandomAccessFile(file, "rw");
        try {
            FileChannel channel = rwFile.getChannel();
            channel.lock();
            T readData = null;
            if (reader != null) {
                readData = reader.read(Channels.newInputStream(channel));
            }
            if (writer != null) {
                File backupFile = null;
                if (backup) {
                    backupFile = getTimestampedBackup(file);
                    if (!backupFile.createNewFile()) {
                        // if we still can't create another file version without risking to overwrite an existing one, use temp
                        backupFile = File.createTempFile(backupFile.getName(), "", backupFile.getParentFile());
                    }
                    channel.position(0);
                    FileOutputStream backupOut = new FileOutputStream(backupFile);
                    try {
                        // The backup is taken under the same lock, so it matches the content the
                        // reader saw.
                        copyStreams(Channels.newInputStream(channel), backupOut);
                    } finally {
                        backupOut.close();
                    }
                }

                // rewind to the start of the file content before writing
                channel.position(0);
                if (writer.write(Channels.newOutputStream(channel), readData)) {
                    // Needed when the new content is shorter than the old. Writing 60 bytes over
                    // 100 leaves 60. Returning false keeps bytes 60 to 99.
                    channel.truncate(channel.position());
                }

                if (deleteBackup && backupFile != null) {
                    // nothing we can do if this fails
                    backupFile.delete();
                }
            }
        } finally {
            rwFile.close();
        }
    }

    /**
     * A file that already exists is left untouched. A missing file is created empty, with its
     * parent directories.
     */
    private static void ensureFile(File file) throws IOException {
        if (!file.exists()) {
            mkdirs(file.getParentFile());
            try {
                file.createNewFile();
            } catch (IOException ioe) {
                // in multi-threaded environment, we make sure the file really exists at this point
                if (!file.exists()) {
                    throw ioe;
                }
            }
        }
    }

    /**
     * Backup provided file using newly created file with specified suffix. If such file already exists, creates a new one with suffix containing number, e.g newSuffix2, newSuffix3 and so
     * on...
     * 
     * @param file
     *            file to backup
     * @param suffix
     *            suffix of new file
     * @throws IOException
     *             if some exception occurs during backup
     */
    public static void backupFile(@NotNull File file, @NotNull String suffix) throws IOException {
        if (ObjectUtils.emptyString(suffix)) {
            throw new IllegalArgumentException("suffix is empty");
        }
        String fileNameBase = file.getName() + "." + suffix;
        File newFile;
        int num = 1;
        do {
            newFile = new File(file.getParentFile(), fileNameBase + (num > 1 ? Integer.valueOf(num) : ""));
            num++;
        } while (newFile.exists());
        rename(file, newFile);
    }

    public interface IReader<T> {
        T read(InputStream in) throws IOException;
    }

    /**
     * Returning true truncates the file at the position where writing ended.
     */
    public interface IWriter<T> {
        boolean write(OutputStream out, T readData) throws IOException;
    }
}
