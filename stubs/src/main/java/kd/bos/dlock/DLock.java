// Stand-in for the platform class kd.bos.dlock.DLock: named locks shared by the whole JVM.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        return HOLDERS.putIfAbsent(key, this) == null || HOLDERS.get(key) == this;
    }

    public void unlock() {
        HOLDERS.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }
}
