/*
 * Starts the game client in a separate JVM and blocks until that JVM reports it is running. launch
 * keeps the lock from UpdateLock.waitShared open while the jar is verified and the process is
 * started. The child runs GameStarter with the home directory, the jar and a ready-file path as
 * arguments. The parent polls that file until it reads READY or FAILED, the child exits, or 90
 * seconds pass. On any failure the child is stopped, and in every case the ready file and its
 * .part sibling are deleted.
 */
package app.core;

import app.launcher.ClientUpdater;
import app.launcher.UpdateLock;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class ClientLauncher {
    private ClientLauncher() {
    }

    public static Process launch(String javaExec, Path gameJar, Path homeDir) throws Exception {
        // The lock is closed as soon as startProcess returns or throws, which means after the
        // client has reported READY or startup has failed.
        try (UpdateLock lock = UpdateLock.waitShared(homeDir)) {
            ClientUpdater.verifyJar(gameJar);
            return startProcess(javaExec, gameJar, homeDir);
        }
    }

    private static Process startProcess(String javaExec, Path gameJar, Path homeDir) throws Exception {
        Path logDir = homeDir.resolve("logs");
        Path downloadDir = homeDir.resolve(".downloads");
        Files.createDirectories(logDir);
        Files.createDirectories(downloadDir);
        Path log = Files.createTempFile(logDir, "client-launch-", ".log");
        // Creating a temp file reserves a unique name, and deleting it right away means the file's
        // later appearance can only come from the child writing its state.
        Path readyFile = Files.createTempFile(downloadDir, "client-start-", ".properties");
        Files.delete(readyFile);
        // The launcher's own code location follows the game jar on the classpath so that the child
        // can load GameStarter.
        Path launcherJar = Paths.get(ClientLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String classpath = gameJar.toAbsolutePath() + File.pathSeparator + launcherJar.toAbsolutePath();
        Process process = null;
        boolean ready = false;

        try {
            // The child's error and output streams are merged and appended to this launch's log,
            // whose path is quoted in every error message.
            process = new ProcessBuilder(
                    javaExec,
                    "-Xmx2g",
                    "-Darcus.launcher.prepared=true",
                    "-cp",
                    classpath,
                    GameStarter.class.getName(),
                    homeDir.toAbsolutePath().toString(),
                    gameJar.toAbsolutePath().toString(),
                    readyFile.toString())
                    .directory(homeDir.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()))
                    .start();

            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90L);
            while (true) {
                if (System.nanoTime() >= deadline) {
                    throw new IOException("Client startup timed out. See " + log + ", then click Retry.");
                }
                // The 100 ms wait also serves as the polling interval. A true result means the
                // child has already exited, which counts as a failure before READY.
                if (process.waitFor(100L, TimeUnit.MILLISECONDS)) {
                    throw new IOException("Client closed during startup (exit " + process.exitValue()
                            + "). See " + log + ".");
                }
                // The file only exists once the child has moved its state into place, so its
                // absence just means the child is not ready yet.
                if (!Files.isRegularFile(readyFile)) {
                    continue;
                }
                Properties startup = new Properties();
                try (Reader reader = Files.newBufferedReader(readyFile, StandardCharsets.UTF_8)) {
                    startup.load(reader);
                }
                // A state other than FAILED or READY causes no exit and polling continues,
                // re-reading the file on the next pass.
                if ("FAILED".equals(startup.getProperty("state"))) {
                    throw new IOException(startup.getProperty("message", "Client startup failed.") + " See " + log + ".");
                }
                if ("READY".equals(startup.getProperty("state"))) {
                    // A further 250 ms wait catches a client that signals readiness and then exits
                    // at once.
                    if (process.waitFor(250L, TimeUnit.MILLISECONDS)) {
                        throw new IOException("Client closed during startup (exit " + process.exitValue()
                                + "). See " + log + ".");
                    }
                    ready = true;
                    return process;
                }
            }
        } finally {
            // ready is set only just before the successful return, so every other exit (timeout,
            // early exit, FAILED, I/O error) stops the child. It first asks politely, then forces
            // a kill if the child is still alive after 3 seconds.
            if (!ready && process != null && process.isAlive()) {
                process.destroy();
                if (!process.waitFor(3L, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            }
            // Cleanup also runs on success; the returned process keeps running without the file.
            Files.deleteIfExists(readyFile);
            Files.deleteIfExists(readyFile.resolveSibling(readyFile.getFileName() + ".part"));
        }
    }
}
