/*
 * Shares one SQLiteDatabase per file path through a reference count. Each open either creates the
 * database or reuses the pooled one and raises the count; each close lowers it, closing and
 * dropping the database at zero. Callers must pair every open with a close on the same path
 * string. delete removes the database file and its side files from disk.
 */
package com.zalrevio.core.utils;

import android.database.sqlite.SQLiteDatabase;

import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DBOpenHelper {

    private static volatile DBOpenHelper instance;
    /**
     * Holds an entry only while its count is above zero; keys are the raw path strings, so two
     * spellings of one file get separate connections.
     */
    private Map<String, DBWrap> dbPool = new HashMap<>();

    private DBOpenHelper() {

    }

    public static DBOpenHelper getInstance() {
        if (instance == null) {
            synchronized (DBOpenHelper.class) {
                if (instance == null) {
                    instance = new DBOpenHelper();
                }
            }
        }

        return instance;
    }

    public SQLiteDatabase open(String path) {
        DBWrap wrap = dbPool.get(path);
        if (wrap == null) {
            wrap = new DBWrap();

            File file = new File(path);
            IOUtils.createFolder(file.getParentFile());
            wrap.db = SQLiteDatabase.openOrCreateDatabase(file, null);
            wrap.db.enableWriteAheadLogging();
        }

        // The first open puts the new wrapper in the pool; later opens of the same path find it
        // there and only raise the count.
        int count = wrap.count.incrementAndGet();
        if (count == 1) {
            dbPool.put(path, wrap);
        }

        return wrap.db;
    }

    public void close(String path) {
        DBWrap wrap = dbPool.get(path);
        if (wrap != null) {
            int count = wrap.count.decrementAndGet();
            if (count == 0) {
                wrap.db.close();
                dbPool.remove(path);
            }
        }
    }

    /**
     * Returns the pooled database without touching the count, or null when the path is not open.
     */
    public SQLiteDatabase getDatabase(String path) {
        DBWrap wrap = dbPool.get(path);
        return wrap != null ? wrap.db : null;
    }

    /**
     * Returns true if any one of the deletions succeeded, so a true result does not mean every
     * file is gone.
     */
    public boolean delete(String path) {
        boolean deleted = false;

        File file = new File(path);
        deleted |= file.delete();

        deleted |= new File(path + "-journal").delete();

        deleted |= new File(path + "-shm").delete();

        deleted |= new File(path + "-wal").delete();

        final File parent = file.getParentFile();
        if (parent != null) {
            final String masterJournalPrefix = file.getName() + "-mj";
            File[] children = parent.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith(masterJournalPrefix);
                }
            });
            if (children != null) {
                for (File child : children) {
                    deleted |= child.delete();
                }
            }

        }

        return deleted;
    }

    private class DBWrap {
        private SQLiteDatabase db;
        private AtomicInteger count = new AtomicInteger();
    }
}
