/*
 * Stores a flat array of fixed-size elements of one type in a RandomAccessFile. The file holds a
 * 4-byte header with the format version and element type, then an 8-byte limit, then the elements.
 * The factory owns the open file and one current RAFStorage. wakeup opens or creates the file,
 * checks or writes the header, and replays any allocation requested while the file was closed.
 * sleep or the registered disposer closes the file again, first writing any limit held only in
 * memory. Every RAFStorage reads and writes through the factory's shared file while keeping its
 * own position and cached limit. dispose deletes the file and makes later wakeups fail.
 */
package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.IDisposable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RAFStorageFactory implements IStorageFactory {
    private static final int MAGIC = 1263686656;
    private static final int HEADER_LENGTH = 4;
    /**
     * The limit is a long stored right after the header, so element data starts at byte 12.
     */
    private static final int HEADER_AND_LIMIT_LENGTH = HEADER_LENGTH + 8;
    /**
     * File size in bytes above which allocate flushes a zero-init wrapper and swaps in its cached
     * file.
     */
    private static final int INIT_CACHE_TRESHOLD = 10485760;

    private static class RAFStorage implements IStorage {
        @NotNull
        private final RAFStorageFactory factory;

        /**
         * Element index used by put as its write start; the get and put methods take explicit
         * indexes and neither read nor advance it.
         */
        private long position;

        /**
         * -1 means the limit has not been read from the file yet; cachedLimitOverwritten marks a
         * value set in memory that flushLimit still has to write.
         */
        private long cachedLimit = -1;
        private boolean cachedLimitOverwritten = false;


        public RAFStorage(@NotNull RAFStorageFactory factory) {
            this.factory = factory;
        }

        public void init() throws IOException {
            cachedLimit = -1;
            cachedLimitOverwritten = false;
            // The length is taken before the file is extended, so only a file that was empty, as
            // one just created, reaches the header-writing path.
            long len = factory.raf.length();
            if (len < HEADER_AND_LIMIT_LENGTH) {
                factory.raf.setLength(HEADER_AND_LIMIT_LENGTH);
            }
            // The low byte packs the version in bits 4-7 and the type in bits 0-3; for example,
            // version 1 and type 2 give 0x12, which is OR'ed into MAGIC.
            int vertype = (factory.version << 4 | factory.type) & 0xFF;
            int expectedHeader = MAGIC | vertype;
            factory.raf.seek(0L);
            int realHeader = factory.raf.readInt();
            if (expectedHeader != realHeader) {
                if (len != 0L) {
                    // Bits 4-7 of the stored header hold its version. A different version is
                    // reported as a version conflict; any other mismatch is reported as an invalid
                    // header.
                    int oldVersion = (realHeader >>> 4) & 0xF;
                    if (oldVersion != factory.version) {
                        throw new VersionConflictException(factory.file, oldVersion, factory.version);
                    }
                }
                // if len==0, we just created the file.
                // but if len>0 and the header is not valid, abort before the file is touched!
                if (len != 0L) {
                    throw new IOException("Invalid header '" + Integer.toHexString(realHeader) + "' of file " + factory.file);
                }
                // Only an empty file gets here, and it gets a fresh header.
                factory.raf.setLength(HEADER_AND_LIMIT_LENGTH);
                factory.raf.seek(0L);
                factory.raf.writeInt(expectedHeader);
            }
        }

        private long index2offset(long index) {
            // Example: for TYPE_LONG, index 3 lands at 12 + 3 * 8 = 36.
            return HEADER_AND_LIMIT_LENGTH + StorageTypeUtils.index2bytes(index, factory.type);
        }

        private long offset2index(long offset) {
            // Integer division, so trailing bytes shorter than one element are not counted.
            return StorageTypeUtils.bytes2index(offset - HEADER_AND_LIMIT_LENGTH, factory.type);
        }

        private void seek(long index) throws IOException {
            factory.raf.seek(index2offset(index));
        }

        @Override
        public int getInt(long index) {
            try {
                seek(index);
                return factory.raf.readInt();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public long getLong(long index) {
            try {
                seek(index);
                return factory.raf.readLong();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        @Nullable
        public String getString(long index) {
            try {
                seek(index);
                return factory.raf.readUTF();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public int getBytes(long index, @NotNull byte[] value) {
            // Zero-length arrays skip the seek. Otherwise the result is the count from
            // RandomAccessFile.read, which can be less than value.length, or -1 at end of file.
            if (value.length > 0) {
                try {
                    seek(index);
                    return factory.raf.read(value);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            } else {
                return 0;
            }
        }

        @Override
        @NotNull
        public LongInt getLongInt(long index) {
            try {
                seek(index);
                // A LongInt is a long followed by an int: the 12 bytes StorageTypeUtils gives
                // TYPE_LONG_INT.
                return new LongInt(factory.raf.readLong(), factory.raf.readInt());
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void putInt(long index, int value) {
            try {
                seek(index);
                factory.raf.writeInt(value);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void putLong(long index, long value) {
            try {
                seek(index);
                factory.raf.writeLong(value);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void putString(long index, @Nullable String value) {
            try {
                seek(index);
                factory.raf.writeUTF(value);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void putBytes(long index, @NotNull byte[] value) {
            if (value.length > 0) {
                try {
                    seek(index);
                    factory.raf.write(value);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        }

        @Override
        public void putLongInt(long index, @NotNull LongInt value) {
            try {
                seek(index);
                factory.raf.writeLong(value.offset);
                factory.raf.writeInt(value.count);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void put(@NotNull IStorage storage) {
            // Copies the source's elements from its position up to its limit into this storage,
            // starting at this storage's position; the argument must be a RAFStorage. Example: for
            // TYPE_INT, with position 2 and limit 5, 12 bytes are copied. A short read becomes an
            // error instead of a partial write.
            RAFStorage that = (RAFStorage) storage;
            long pos = that.getPosition();
            byte[] b = new byte[StorageTypeUtils.toInt(StorageTypeUtils.index2bytes(that.getLimit() - pos, factory.type))];
            if (b.length > 0) {
                try {
                    int read = that.getBytes(pos, b);
                    if (read != b.length) {
                        throw new IOException("b.length: " + b.length + ", read: " + read);
                    }
                    putBytes(position, b);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        }

        @Override
        public long getCapacity() {
            try {
                // Counted from the file length, so it follows whatever length allocate or clear
                // last set.
                return offset2index(factory.raf.length());
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public long getLimit() {
            // Read lazily from bytes 4 to 11, then served from memory.
            if (cachedLimit < 0) {
                try {
                    factory.raf.seek(HEADER_LENGTH);
                    cachedLimit = factory.raf.readLong();
                    cachedLimitOverwritten = false;
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
            return cachedLimit;
        }

        @Override
        public void setLimit(long limit) {
            // Only the cache changes; flushLimit writes the value to the file later, from allocate
            // or when the factory goes to sleep.
            cachedLimit = limit;
            cachedLimitOverwritten = true;
        }

        private void flushLimit() {
            if (cachedLimitOverwritten) {
                try {
                    factory.raf.seek(HEADER_LENGTH);
                    factory.raf.writeLong(cachedLimit);
                    cachedLimitOverwritten = false;
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        }

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public void setPosition(long position) {
            this.position = position;
        }

        @Override
        public void rewind() {
            setPosition(0L);
        }

        @Override
        @NotNull
        public IStorage slice() {
            // The slice shares the factory's file but has its own copy of the position and cached
            // limit, so later position changes on either one do not affect the other.
            RAFStorage that = new RAFStorage(factory);
            that.cachedLimit = this.cachedLimit;
            that.cachedLimitOverwritten = this.cachedLimitOverwritten;
            that.position = this.position;
            return that;
        }

        @Override
        public void clear() {
            try {
                // Truncating to zero sends init down its empty-file path, which writes a fresh
                // header and drops all elements and the limit.
                factory.raf.setLength(0L);
                init();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
    }

    private IRAFile raf = null;
    private RAFStorage storage = null;
    /**
     * Capacity and size asked of allocate while the file was closed, replayed by wakeup; -1 means
     * no request.
     */
    private long lastCapacitySleepRequest = -1;
    private long lastSizeSleepRequest = -1;
    private final int type;
    private final int version;
    private File file;
    /**
     * Set once the header has been checked or written, so later wakeups skip the existence check
     * and init.
     */
    private boolean fileok = false;

    /**
     * Whether the file is wrapped in a CachedRAFile keyed by its canonical path.
     */
    private final boolean cache;

    public RAFStorageFactory(int type, @NotNull File file, int version) {
        this(type, file, version, false);
    }

    public RAFStorageFactory(int type, @NotNull File file, int version, boolean cache) {
        this.type = type;
        this.version = version;
        this.file = file;
        this.cache = cache;
    }

    @Override
    @NotNull
    public synchronized IStorage allocate(long capacity, long size) throws IOException {
        if (raf != null) {
            // An open file makes any request saved during sleep obsolete.
            lastCapacitySleepRequest = lastSizeSleepRequest = -1;
            long oldCapacity = (storage != null) ? storage.getCapacity() : 0L;
            long newCapacity = oldCapacity;
            if (newCapacity < capacity) {
                // Growth adds 10% plus one element. Example: asking for 1000 over an old capacity
                // of 500 gives 1101. Requests not above the current capacity keep it.
                newCapacity = (capacity * 11) / 10 + 1;
            }
            // A limit held only in memory reaches the file before the old storage is replaced.
            if (storage != null) {
                storage.flushLimit();
            }
            storage = new RAFStorage(this);
            long offset = storage.index2offset(newCapacity);
            raf.setLength(offset);
            // cache only, when all are initialized
            if ((raf instanceof ZeroInitCachedRAFile) && offset > INIT_CACHE_TRESHOLD) {
                ((ZeroInitCachedRAFile) raf).flush();
                // Past the threshold, the zero-init wrapper is flushed and replaced by the cached
                // file it holds.
                raf = ((ZeroInitCachedRAFile) raf).getCached();
            }
            // A negative size keeps the limit already stored in the file.
            if (size >= 0) {
                storage.setLimit(size);
            }
        } else {
            // While the file is closed, only the latest request is kept, and the current storage
            // is returned, which sleep has set to null.
            lastCapacitySleepRequest = capacity;
            lastSizeSleepRequest = size;
        }
        return storage;
    }

    @Override
    @NotNull
    public synchronized IStorage getData() {
        if (!isWokenUp()) {
            try {
                wakeup();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
        return storage;
    }

    @NotNull
    private Object getIdentifier() {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void wakeup() throws IOException {
        // Only dispose sets file to null.
        if (file == null) {
            throw new AlreadyDisposedException("Collection already disposed.");
        }
        boolean initStorage = false;
        if (raf == null) {
            boolean fileIsFresh = false;

            // Existence is checked only until the header has been validated once; a file created
            // here is empty and fresh.
            if (!fileok) {
                fileIsFresh = checkFilesExist();
            }
            raf = new NormalRAFile(new NormalRAFile.IRAFProvider() {
                @NotNull
                @Override
                public RandomAccessFile create() throws IOException {
                    return new RandomAccessFile(file, "rw");
                }
            });
            if (cache) {
                raf = new CachedRAFile(raf, getIdentifier());
            } else {
                // A newly created uncached file gets a zero-init wrapper, which allocate later
                // swaps for its cached file.
                if (fileIsFresh) {
                    raf = new ZeroInitCachedRAFile(raf);
                }
            }
            initStorage = true;

            // While the disposer is registered, sleep leaves the file open.
            DisposableContext.register(disposer);
        }
        if (storage == null) {
            storage = new RAFStorage(this);
            initStorage = true;
        }
        if (initStorage) {
            if (!fileok) {
                try {
                    storage.init();
                    fileok = true;
                } finally {
                    // On a failed header check the file is closed again and the exception
                    // propagates; fileok stays false, so the next wakeup repeats the check.
                    if (!fileok) {
                        DisposableContext.unregister(disposer);
                        sleepImpl();
                    }
                }
            }
            // Replays an allocation requested while the file was closed.
            if (lastCapacitySleepRequest > 0) {
                allocate(lastCapacitySleepRequest, lastSizeSleepRequest);
            }
        }
    }

    private boolean checkFilesExist() throws IOException {
        // Returns true only when it created the file, creating any missing parent directories
        // first.
        if (!file.exists()) {
            File dir = file.getAbsoluteFile().getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("Cannot create dir " + dir);
            }
            if (!file.createNewFile()) {
                throw new IOException("Cannot create file " + file);
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized int sleep() {
        // Closes only when the disposer is no longer registered; the return value is always 0.
        if (raf != null && !DisposableContext.isRegistered(disposer)) { // is in sleep unregistered as no longer
            // necessary
            disposer.dispose();
        }
        return 0;
    }

    private void sleepImpl() {
        if (raf != null) {
            try {
                // The in-memory limit reaches the file before closing; an IOException from close
                // is swallowed, and storage is cleared afterwards, so isWokenUp turns false.
                storage.flushLimit();
                raf.close();
                raf = null;
            } catch (IOException e) {
                // no interest in exception - the collection is sleeping already
            }
        }
        storage = null;
    }

    @NotNull
    private final IDisposable disposer = new IDisposable() {
        @Override
        public void dispose() {
            // Takes the factory lock so a close from the context cannot interleave with the
            // synchronized methods.
            synchronized (RAFStorageFactory.this) {
                sleepImpl();
            }
        }
    };

    @Override
    public synchronized boolean isWokenUp() {
        // Awake means a current storage exists, not merely an open file.
        if (storage != null) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized void dispose() {
        sleepImpl();
        // getIdentifier needs file, so the cache entry is invalidated before file is cleared;
        // after this, wakeup throws AlreadyDisposedException.
        CachedRAFile.invalidate(getIdentifier());
        file.delete();
        file = null;
    }

}
