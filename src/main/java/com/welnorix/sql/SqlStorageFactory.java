/*
 * Holds the single shared SqlStorage. getSqlStorage scans it lazily on the first call, using a
 * double-checked lock. initialize does not set the flag, so the first getSqlStorage call scans
 * once more with whatever path and suffix were set before.
 */
package com.welnorix.sql;

/**
 * SqlStorage 工厂类
 *
 * */
public class SqlStorageFactory {
    private static SqlStorage sqlStorage = new SqlStorage();
    /**
     * Volatile, so a thread that skips the lock still sees the flag set by another thread.
     */
    private static volatile boolean init = false;
    private static Object lock = new Object();

    public static SqlStorage getSqlStorage() {
        if (!init) {
            synchronized (lock) {
                if (!init) {
                    initialize(null,null);
                    init = true;
                }
            }
        }
        return sqlStorage;
    }

    /**
     * A null path or suffix keeps the current value.
     */
    public static void initialize(String path,String suffix) {
        if (path != null) {
            sqlStorage.setPath(path);
        }
        if (suffix != null) {
            sqlStorage.setSuffix(suffix);
        }
        sqlStorage.scan();
    }

}
