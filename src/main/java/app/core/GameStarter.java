/*
 * main takes the home directory, the game jar and the ready-file path, in that order. It checks
 * the cache and the jar's Main-Class, then calls that class's main reflectively. A daemon thread
 * reports READY once a window is showing (checked from 1.5 s on), or once the entry point has
 * returned and 3 s have passed. An exception escaping main, or any error in the watcher, writes
 * FAILED with a message and exits with status 1.
 */
package app.core;

import app.launcher.CacheFiles;
import app.launcher.UpdateLock;

import java.awt.Window;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

/**
 * Runs the game client's entry point in the child JVM and reports the startup state to the launcher
 * through a properties file.
 */
public final class GameStarter {
    private GameStarter() {
    }

    public static void main(String[] args) {
        Path readyFile = null;
        try {
            if (args.length != 3) {
                throw new IOException("Missing game startup arguments.");
            }
            Path root = Paths.get(args[0]);
            Path clientJar = Paths.get(args[1]);
            readyFile = Paths.get(args[2]);
            // This lock is closed only by the shutdown hook, so it stays held until the JVM shuts
            // down, including through System.exit.
            UpdateLock sharedLock = UpdateLock.waitShared(root);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    sharedLock.close();
                } catch (IOException ignored) {
                }
            }, "Arcus cache lock"));

            // Startup is refused unless CacheFiles.isCacheComplete accepts the cache directory
            // under the home directory.
            if (!CacheFiles.isCacheComplete(root.resolve("cache"))) {
                throw new IOException("Cache is incomplete. Retry the update.");
            }

            String mainClass;
            try (JarFile jar = new JarFile(clientJar.toFile())) {
                mainClass = jar.getManifest() == null ? null
                        : jar.getManifest().getMainAttributes().getValue("Main-Class");
            }
            // A blank Main-Class is rejected, and so is one naming GameStarter, which would call
            // this main again with an empty argument array.
            if (mainClass == null || mainClass.trim().isEmpty() || mainClass.equals(GameStarter.class.getName())) {
                throw new IOException("The game JAR has no valid entry point.");
            }

            // This is an effectively final copy for the lambda, because readyFile itself is
            // assigned after its declaration.
            Path startupFile = readyFile;
            AtomicBoolean entryReturned = new AtomicBoolean();
            long start = System.nanoTime();
            Thread readiness = new Thread(() -> {
                try {
                    while (true) {
                        long elapsedMillis = (System.nanoTime() - start) / 1_000_000L;
                        boolean shown = false;
                        // Window scanning starts at 1.5 s. A client whose main returns without
                        // showing any window is declared ready at 3 s instead.
                        if (elapsedMillis >= 1_500L) {
                            for (Window window : Window.getWindows()) {
                                if (window.isShowing()) {
                                    shown = true;
                                    break;
                                }
                            }
                        }
                        if (shown || (elapsedMillis >= 3_000L && entryReturned.get())) {
                            writeStartupState(startupFile, "READY", "");
                            return;
                        }
                        Thread.sleep(100L);
                    }
                } catch (Throwable error) {
                    // Any error here, including a failed READY write, reports FAILED and ends the
                    // whole JVM.
                    error.printStackTrace();
                    try {
                        writeStartupState(startupFile, "FAILED", "Could not confirm client startup.");
                    } catch (IOException ignored) {
                    }
                    System.exit(1);
                }
            }, "Arcus startup acknowledgement");
            // Making this a daemon thread means it never keeps the JVM alive on its own.
            readiness.setDaemon(true);
            readiness.start();

            // The client's main runs on this thread with an empty argument array, and the call
            // blocks until that main returns.
            Class.forName(mainClass).getMethod("main", String[].class)
                    .invoke(null, (Object) new String[0]);
            entryReturned.set(true);
        } catch (Throwable error) {
            // Reflection wraps anything thrown by the client's main in InvocationTargetException,
            // so the cause is unwrapped to report the real error.
            Throwable cause = error instanceof InvocationTargetException && error.getCause() != null
                    ? error.getCause()
                    : error;
            cause.printStackTrace();
            // readyFile is still null when the argument check or the path parsing failed before it
            // was set, which leaves no file to report to.
            if (readyFile != null) {
                try {
                    writeStartupState(readyFile, "FAILED", "Client startup failed: " + cause);
                } catch (IOException ignored) {
                }
            }
            System.exit(1);
        }
    }

    private static void writeStartupState(Path file, String state, String message) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("state", state);
        properties.setProperty("message", message);
        // The state is written to a .part sibling and then moved over the target, so the file
        // appears under its polled name only once fully written. Where an atomic move is
        // unsupported, a plain replacing move is used.
        Path partial = file.resolveSibling(file.getFileName() + ".part");
        try (Writer writer = Files.newBufferedWriter(partial, StandardCharsets.UTF_8)) {
            properties.store(writer, "Arcus client startup");
        }
        try {
            Files.move(partial, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
