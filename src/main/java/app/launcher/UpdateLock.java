/*
 * Coordinates launcher processes through an operating-system lock on one file in the home
 * directory. tryExclusive takes an exclusive lock or fails at once. The two wait methods poll
 * every 200 ms for up to 15 minutes, show a waiting status once, and return either an exclusive or
 * a shared lock. A returned UpdateLock owns both the channel and the lock, and close releases
 * them; on each failure path the channel is closed before the exception leaves.
 */
package app.launcher;

import app.core.Launcher;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

/**
 * Launcher update lock on a file in the home directory. An exclusive lock guards
 * updates; shared locks allow several game instances at once.
 */
public final class UpdateLock implements AutoCloseable {
    /**
     * The upper bound for the polling loop in acquire. It is measured with nanoTime, so changes to
     * the wall clock do not affect it.
     */
    private static final long TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(15);

    private final FileChannel channel;
    private final FileLock lock;

    private UpdateLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * Fails immediately with a message for the user when any other lock, shared or exclusive, is
     * held on the file.
     */
    public static UpdateLock tryExclusive(Path homeDirectory) throws IOException {
        FileChannel channel = openLockChannel(homeDirectory);
        try {
            FileLock lock = tryLock(channel, false);
            if (lock == null) {
                throw new IOException("Arcus files are in use. Close all game windows before updating.");
            }
            return new UpdateLock(channel, lock);
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    /**
     * Returns an exclusive lock when the file is free; otherwise it waits for a shared lock until
     * no exclusive holder remains. isShared tells the caller which one it got.
     */
    public static UpdateLock waitExclusiveOrShared(Path homeDirectory) throws IOException {
        return acquire(homeDirectory, true);
    }

    public static UpdateLock waitShared(Path homeDirectory) throws IOException {
        return acquire(homeDirectory, false);
    }

    public boolean isShared() {
        return lock.isShared();
    }

    private static FileChannel openLockChannel(Path homeDirectory) throws IOException {
        Files.createDirectories(homeDirectory);
        // CREATE opens the file or makes it if absent. WRITE is required for an exclusive lock and
        // READ for a shared one.
        return FileChannel.open(homeDirectory.resolve(".launcher-update.lock"),
            StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    /** Returns null when this JVM already holds an overlapping lock on the file. */
    private static FileLock tryLock(FileChannel channel, boolean shared) throws IOException {
        try {
            // Locks the whole file range and returns null when another process holds a conflicting
            // lock.
            return channel.tryLock(0, Long.MAX_VALUE, shared);
        } catch (OverlappingFileLockException e) {
            // A lock already held within this JVM is treated like one held elsewhere, so acquire
            // keeps polling.
            return null;
        }
    }

    // When exclusiveIfFree is true, an exclusive lock is taken if it is free; otherwise a shared lock is awaited.
    private static UpdateLock acquire(Path homeDirectory, boolean exclusiveIfFree) throws IOException {
        FileChannel channel = openLockChannel(homeDirectory);
        long deadline = System.nanoTime() + TIMEOUT_NANOS;
        boolean waiting = false;
        try {
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Arcus startup cancelled.");
                }

                // With exclusiveIfFree, an exclusive lock is taken when one is free; isShared()
                // reports which kind was obtained.
                FileLock lock = exclusiveIfFree ? tryLock(channel, false) : null;
                if (lock != null) {
                    return new UpdateLock(channel, lock);
                }
                lock = tryLock(channel, true);
                if (lock != null) {
                    // Where the platform lacks shared locks, a shared request can come back
                    // exclusive and would block other instances, so it is released and refused.
                    if (!lock.isShared()) {
                        lock.release();
                        throw new IOException("This drive does not support shared game access. Move Arcus to a local drive and retry.");
                    }
                    return new UpdateLock(channel, lock);
                }
                // The deadline is checked only after both attempts fail, so a lock freed just
                // before the timeout is still taken.
                if (System.nanoTime() >= deadline) {
                    throw new IOException("Another Arcus launcher is still updating. Wait for it to finish, then click Retry. If an older game is open, close it once before using the new launcher.");
                }
                // The status and the indeterminate progress are set on the first wait only.
                if (!waiting) {
                    waiting = true;
                    Launcher.setStatus("Waiting for another Arcus launcher to finish updating...");
                    Launcher.setProgress(-1);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Arcus startup cancelled.");
                }
            }
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    @Override
    public void close() throws IOException {
        // The channel is closed even if release throws.
        try {
            lock.release();
        } finally {
            channel.close();
        }
    }
}
