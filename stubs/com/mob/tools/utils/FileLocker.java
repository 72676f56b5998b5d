// Stand-in for the outside library's com.mob.tools.utils.FileLocker: a lock on a file through a
// FileChannel.
package com.mob.tools.utils;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileLocker {
    private String path;
    private FileChannel channel;
    private FileLock lock;

    public synchronized void setLockFile(String path) {
        this.path = path;
    }

    /** Takes the lock, waiting for it when asked; false when it can't be had. */
    public synchronized boolean lock(boolean wait) {
        try {
            if (channel == null) {
                channel = new RandomAccessFile(path, "rw").getChannel();
            }
            lock = wait ? channel.lock() : channel.tryLock();
            return lock != null;
        } catch (Throwable t) {
            // Also when this JVM holds the lock already (OverlappingFileLockException).
            return false;
        }
    }

    public synchronized void unlock() {
        try {
            if (lock != null) {
                lock.release();
                lock = null;
            }
        } catch (Throwable ignore) {
        }
    }
}
