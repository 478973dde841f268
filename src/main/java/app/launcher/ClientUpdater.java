/*
 * Brings the local client JAR and cache up to date and records what was installed. performUpdate
 * takes an update lock in the home directory. An exclusive holder downloads the remote
 * configuration, compares its versions and hashes with launcher-state.properties and the files on
 * disk, and downloads, verifies and installs whatever differs. A shared holder only checks the
 * existing install against the saved state. The config in use and a ready flag are published in
 * static volatile fields, and the state, settings and cache-marker files are written to a .part
 * sibling and then moved into place.
 */
package app.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import app.config.ConfigLoader;
import app.config.ConfigSource;
import app.config2.JavaRuntime;
import app.core.Launcher;
import app.core.LauncherState;

public final class ClientUpdater {

    public static final int MAX_ATTEMPTS = 2;
    public static final String CLIENT_JAR_NAME = "Arcus7.jar";
    public static final String CONFIG_URL =
            "https://launcher-config.example/config.json";

    /**
     * Assigned only after a successful install or check, so after a failure it still holds the
     * previous run's config.
     */
    private static volatile ConfigSource currentConfig;
    /**
     * Cleared at the start of each update and on failure, and set only after the lock is released
     * and every step has succeeded.
     */
    private static volatile boolean ready;

    /**
     * Catches LinkageError as well as exceptions, so a class that is missing or broken during an
     * update step is reported through showError instead of escaping.
     */
    public boolean tryUpdate() {
        try {
            performUpdate();
            return true;
        } catch (final Exception | LinkageError ex) {
            ready = false;
            Launcher.showError("Update failed", ex);
            return false;
        }
    }

    /**
     * Buttons are disabled first and re-enabled here only on success.
     */
    public void performUpdate() throws IOException {
        ready = false;
        Launcher.setButtonsEnabled(false);
        Path home = getHomeDirectory();
        boolean sharedUse = false;
        // A shared lock leads to a read-only check of the installed files; otherwise a full
        // install or update runs. The lock is closed before the success state is shown.
        try (UpdateLock lock = UpdateLock.waitExclusiveOrShared(home)) {
            sharedUse = lock.isShared();
            if (sharedUse) {
                keepExistingInstall(home);
            } else {
                installOrUpdate(home);
            }
        }
        ready = true;
        Launcher.setState(LauncherState.READY_TO_PLAY);
        Launcher.setStatus(sharedUse ? "Opening another Arcus window. Updates resume after all games close." : "Client and cache are up to date.");
        Launcher.setProgress(100);
        Launcher.setButtonsEnabled(true);
    }

    /**
     * The order matters. The leftover backup is settled first and the required config fields are
     * checked before any download. Downloads go to .part files in .downloads, and the cache is
     * installed before the client JAR is moved in. The state file is saved only after the final
     * checks pass, so a failed run leaves the old versions recorded and the next run tries again.
     */
    private static void installOrUpdate(Path home) throws IOException {
        CacheFiles.restoreBackup(home.resolve("cache"));
        Launcher.setState(LauncherState.CHECKING_FOR_UPDATES);
        Launcher.setStatus("Checking client and cache versions...");

        // The arcus.config.url system property overrides the built-in address.
        ConfigSource config = new ConfigLoader(new URL(System.getProperty(
                "arcus.config.url", CONFIG_URL))).load();
        String clientVersion = getRequiredField(config, "client_version");
        String cacheVersion = getRequiredField(config, "cache_version");
        URL clientUrl = toHttpUrl(getRequiredField(config, "client_jar"));
        URL cacheUrl = toHttpUrl(getRequiredField(config, "cache_zip"));

        Path propertiesFile = home.resolve("launcher-state.properties");
        Properties localState = loadProperties(propertiesFile);
        Path downloads = home.resolve(".downloads");
        Files.createDirectories(downloads);

        Path clientPath = home.resolve(CLIENT_JAR_NAME);
        Path cachePath = home.resolve("cache");
        String expectedClientSha = config.get("client_sha256");

        JavaRuntime.ensureJava(config);

        // A client that fails verifyJar or the configured SHA-256 is treated as unusable, which
        // forces a download even when the recorded version matches.
        boolean clientUsable = isExecutableJar(clientPath);
        if (clientUsable && expectedClientSha != null) {
            try {
                Downloader.verifySha256(clientPath, expectedClientSha);
            } catch (IOException ex) {
                clientUsable = false;
            }
        }
        boolean updateClient = !clientUsable
                || !clientVersion.equals(localState.getProperty("client_version"));
        // The cache is refreshed if it is incomplete or if either the state file or the cache's
        // own .launcher-cache-version marker differs from the config. For example, if the state
        // says 5 but the marker says 4, the cache is refreshed.
        boolean updateCache = !CacheFiles.isCacheComplete(cachePath)
                || !cacheVersion.equals(localState.getProperty("cache_version"))
                || !cacheVersion.equals(readCacheVersion(cachePath));

        Path clientNew = downloads.resolve("client.jar.part");
        Path cacheZip = downloads.resolve("cache.zip.part");
        try {
            if (updateClient) {
                Launcher.setState(LauncherState.DOWNLOADING_CLIENT);
                Downloader.downloadFile(clientUrl, clientNew,
                        expectedClientSha, downloadProgress("Client"));
                // Checks the staged JAR before anything is replaced, so a bad download leaves the
                // installed client untouched.
                verifyJar(clientNew);
            }
            if (updateCache) {
                Launcher.setState(LauncherState.DOWNLOADING_CACHE);
                Downloader.downloadFile(cacheUrl, cacheZip,
                        config.get("cache_sha256"), downloadProgress("Cache"));
            }
            if (updateCache) {
                Launcher.setState(LauncherState.EXTRACTING_CACHE);
                Launcher.setStatus("Validating and installing the cache...");
                CacheFiles.install(cacheZip, cachePath, downloadProgress("Extracting cache"));
                // The marker is written after install, so readCacheVersion matches only a cache
                // that has been fully swapped in.
                writeText(cachePath.resolve(".launcher-cache-version"), cacheVersion);
            }
            if (updateClient) {
                Downloader.moveReplacing(clientNew, clientPath);
            }
            // Runs on every exclusive update, even when neither the client nor the cache changed.
            NativeCache.install(config, cachePath);
            Launcher.setStatus("Verifying the client...");
            Launcher.setProgress(-1);
            // Checks the final path, which also covers the case where no new client was
            // downloaded.
            verifyJar(clientPath);
            if (!CacheFiles.isCacheComplete(cachePath)) {
                throw new IOException("Installed cache is incomplete.");
            }
            localState.setProperty("client_version", clientVersion);
            localState.setProperty("cache_version", cacheVersion);
            // These keys are copied from the config into local state so keepExistingInstall can
            // check against them without the network. A key absent from the config is removed
            // rather than left stale.
            String[] managedStateKeys = {
                    "client_sha256", "native_cache_enabled",
                    "native_cache_version", "native_cache_reference_crc"
            };
            for (String key : managedStateKeys) {
                String value = config.get(key);
                if (value == null) {
                    localState.remove(key);
                } else {
                    localState.setProperty(key, value);
                }
            }
            saveProperties(propertiesFile, localState);
            writeSettings(home.resolve("settings.json"), clientVersion, cacheVersion);
            currentConfig = config;
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid launcher configuration: " + ex.getMessage(), ex);
        } finally {
            // Staging files are removed whether the run succeeded or failed. Deletion errors are
            // only logged, so they do not replace the original exception.
            try {
                Files.deleteIfExists(clientNew);
            } catch (IOException ex) {
                Launcher.writeLog("Could not remove downloaded client staging file", ex);
            }
            try {
                Files.deleteIfExists(cacheZip);
            } catch (IOException ex) {
                Launcher.writeLog("Could not remove downloaded cache staging file", ex);
            }
        }
    }

    /**
     * Downloads nothing. It fails with a retry message unless the saved versions, cache marker,
     * cache files and native cache all agree, and then checks the client JAR and its recorded
     * hash.
     */
    private static void keepExistingInstall(Path home) throws IOException {
        Launcher.setState(LauncherState.CHECKING_FOR_UPDATES);
        Launcher.setStatus("Checking the installed files for another Arcus window...");
        Launcher.setProgress(-1);
        Properties localState = loadProperties(home.resolve("launcher-state.properties"));
        // Wraps the saved state as a ConfigSource, so get reads the values that installOrUpdate
        // copied from the config.
        ConfigSource config = localState::getProperty;
        Path cachePath = home.resolve("cache");
        Path clientPath = home.resolve(CLIENT_JAR_NAME);
        // The empty defaults make a missing key fail the blank check below.
        String localClientVersion = localState.getProperty("client_version", "");
        String localCacheVersion = localState.getProperty("cache_version", "");
        if (localClientVersion.trim().isEmpty()
                || localCacheVersion.trim().isEmpty()
                || !localCacheVersion.equals(readCacheVersion(cachePath))
                || !CacheFiles.isCacheComplete(cachePath)
                || !NativeCache.isNativeCacheCurrent(config, cachePath)) {
            throw new IOException(
                    "Arcus needs an update or repair. Close all game windows, then click Retry.");
        }
        verifyJar(clientPath);
        String expectedClientSha = config.get("client_sha256");
        if (expectedClientSha != null) {
            Downloader.verifySha256(clientPath, expectedClientSha);
        }
        JavaRuntime.ensureJavaWithoutDownload();
        currentConfig = config;
    }

    public static ConfigSource getConfig() {
        return currentConfig;
    }

    public static boolean isReady() {
        return ready;
    }

    public static Path getClientJarPath() {
        return getHomeDirectory().resolve(CLIENT_JAR_NAME);
    }

    /**
     * The arcus.home system property wins; otherwise the directory is .Arcus under user.home. It
     * is created on every call, and a failure becomes an unchecked IllegalStateException, since
     * callers such as getClientJarPath declare no IOException.
     */
    public static Path getHomeDirectory() {
        String configuredHome = System.getProperty("arcus.home");
        Path home = Paths.get(configuredHome != null ? configuredHome
                : System.getProperty("user.home") + File.separator + ".Arcus")
                .toAbsolutePath().normalize();
        try {
            Files.createDirectories(home);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot create Arcus directory: " + home, ex);
        }
        return home;
    }

    /**
     * Accepts only http and https, so file: or jar: URLs from the config are refused.
     */
    private static URL toHttpUrl(String value) throws IOException {
        URL url = new URL(value);
        String protocol = url.getProtocol();
        if (!"https".equals(protocol) && !"http".equals(protocol)) {
            throw new IOException("Client/cache URLs must be HTTP or HTTPS.");
        }
        return url;
    }

    /**
     * A blank value counts as missing, and the result is trimmed, so " 42 " becomes "42".
     */
    private static String getRequiredField(ConfigSource source, String key) throws IOException {
        String value = source.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new IOException("Missing configuration field: " + key);
        }
        return value.trim();
    }

    /**
     * Turns any IOException from verifyJar into false.
     */
    public static boolean isExecutableJar(Path jar) {
        try {
            verifyJar(jar);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Requires a Main-Class whose class file is an entry, so Main-Class a.b.C needs a/b/C.class.
     * It then reads every file entry fully and compares its byte count and CRC-32 with the entry
     * header. Reading entries of a signed JAR makes JarFile check signatures, and a mismatch
     * surfaces as SecurityException.
     */
    public static void verifyJar(Path jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            Manifest manifest = jarFile.getManifest();
            String mainClass = manifest == null ? null
                    : manifest.getMainAttributes().getValue("Main-Class");
            if (mainClass == null || mainClass.trim().isEmpty()
                    || jarFile.getJarEntry(mainClass.replace('.', '/') + ".class") == null) {
                throw new IOException("The client JAR is not executable (missing Main-Class or main class).");
            }
            byte[] buffer = new byte[65_536];
            java.util.Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                long count = 0;
                try (InputStream input = jarFile.getInputStream(entry)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        count += read;
                        crc.update(buffer, 0, read);
                    }
                }
                if (count != entry.getSize() || crc.getValue() != entry.getCrc()) {
                    throw new IOException("Corrupt client JAR entry.");
                }
            }
        } catch (SecurityException ex) {
            throw new IOException("Client JAR signature validation failed.", ex);
        }
    }

    /**
     * Shows sizes in MiB to one decimal using the ROOT locale. When the total is 0 or less, the
     * bar is set to 0 and only the done size is printed. For example, 5,242,880 of 10,485,760
     * bytes gives "Client: 5.0 MB / 10.0 MB (50%)".
     */
    public static Downloader.ProgressListener downloadProgress(final String label) {
        return (done, total) -> {
            int percent = total > 0
                    ? (int) Math.min(100.0, done * 100.0 / total) : 0;
            Launcher.setProgress(percent);
            Launcher.setStatus(label + ": "
                    + String.format(java.util.Locale.ROOT, "%.1f",
                            done / 1_048_576.0) + " MB"
                    + (total > 0
                            ? " / " + String.format(java.util.Locale.ROOT, "%.1f",
                                    total / 1_048_576.0)
                                    + " MB (" + percent + "%)"
                            : ""));
        };
    }

    /**
     * A total of 0 or less, such as the -1 that deleteTree passes, sets the progress to -1. The
     * count is printed with grouping, so 12345 shows as "12,345 files...".
     */
    public static Downloader.ProgressListener fileCountProgress(final String label) {
        return (done, total) -> {
            Launcher.setProgress(total > 0
                    ? (int) Math.min(100.0, done * 100.0 / total) : -1);
            Launcher.setStatus(label + ": "
                    + String.format(java.util.Locale.ROOT, "%,d", done) + " files...");
        };
    }

    private static Properties loadProperties(Path file) {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException ex) {
            // A missing or unreadable state file yields empty properties.
        }
        return properties;
    }

    /**
     * A missing or unreadable marker yields "", which never equals a required version, because
     * getRequiredField rejects blank values.
     */
    private static String readCacheVersion(Path cacheDirectory) {
        try {
            return new String(Files.readAllBytes(cacheDirectory.resolve(".launcher-cache-version"))
                    , StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Writing to a .part sibling first means a failed write leaves the previous state file as it
     * was.
     */
    private static void saveProperties(Path file, Properties properties) throws IOException {
        Path temp = file.resolveSibling(file.getFileName() + ".part");
        try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            properties.store(writer, "Arcus successful installation");
        }
        Downloader.moveReplacing(temp, file);
    }

    private static void writeSettings(Path file, String clientVersion, String cacheVersion)
            throws IOException {
        JsonObject settings = new JsonObject();
        settings.addProperty("client_version", clientVersion);
        settings.addProperty("cache_version", cacheVersion);
        writeText(file, new Gson().toJson(settings));
    }

    private static void writeText(Path file, String value) throws IOException {
        Path temp = file.resolveSibling(file.getFileName() + ".part");
        Files.write(temp, value.getBytes(StandardCharsets.UTF_8));
        Downloader.moveReplacing(temp, file);
    }
}
