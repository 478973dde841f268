/*
 * Decides whether the installed full cache directory is current and, if it is not, replaces it
 * with a freshly downloaded and extracted archive. hasValidFiles is the shared test: six required
 * files must exist and, when a reference CRC is set, one index file must match it. A marker file
 * inside the directory records the installed version. install downloads through Downloader,
 * unpacks with extractArchive into a staging directory, and swaps the result in through a backup
 * directory; a later run restores or removes that backup if a swap was interrupted. extractArchive
 * is a streaming tar reader over gzip that accepts only regular files and directories inside the
 * destination.
 */
package app.launcher;

import app.config.ConfigSource;
import app.core.Launcher;
import app.core.LauncherState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Installs a complete, checksum-verified OSRS cache revision.
 * Provides a small streaming tar.gz extractor that rejects path traversal and
 * anything other than regular files and directories.
 */
public final class NativeCache {
    /** Default download location of the native cache archive. */
    public static final String DEFAULT_CACHE_URL = "https://archive.openrs2.org/caches/runescape/2746/flat-file.tar.gz";

    private NativeCache() {}

    /**
     * Checks against the built-in reference CRC rather than a configured one.
     */
    public static boolean isValidCache(Path full) {
        return hasValidFiles(full, "3881574585");
    }

    public static boolean isNativeCacheCurrent(ConfigSource config, Path versionRoot) {
        // A disabled native cache is reported as current, so callers do not try to install it.
        if ("false".equalsIgnoreCase(config.getOrDefault("native_cache_enabled", "true"))) {
            return true;
        }

        String version = config.getOrDefault("native_cache_version", "241");
        // The built-in reference CRC applies only to the default version. Any other version
        // without a configured CRC gets an empty value, which skips the CRC test.
        String checksum = config.getOrDefault("native_cache_reference_crc",
            "241".equals(version) ? "3881574585" : "");
        Path full = versionRoot.resolve("osrs/full");
        Path marker = full.resolve(".launcher-native-version");
        if (!hasValidFiles(full, checksum)) {
            return false;
        }
        try {
            // A missing marker counts as current, matching install, which writes the marker
            // instead of downloading again. A failure to read the marker counts as stale.
            return !Files.exists(marker)
                || new String(Files.readAllBytes(marker), StandardCharsets.UTF_8).trim().equals(version);
        } catch (IOException e) {
            return false;
        }
    }

    // Checks that the required index files exist and, when a reference CRC is given,
    // that the CRC32 of 255/12.dat matches it.
    private static boolean hasValidFiles(Path cacheDir, String referenceCrc) {
        // Each file must be a regular file of at least 5 bytes. This also guarantees that the
        // fallback CRC below never gets a negative length.
        for (String file : new String[]{"255/2.dat", "255/3.dat", "255/7.dat", "255/8.dat", "255/12.dat", "12/6014.dat"}) {
            try {
                if (!Files.isRegularFile(cacheDir.resolve(file)) || Files.size(cacheDir.resolve(file)) < 5L) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }
        if (referenceCrc != null && !referenceCrc.trim().isEmpty()) {
            try {
                byte[] data = Files.readAllBytes(cacheDir.resolve("255/12.dat"));
                // A reference that is not a number throws NumberFormatException, which the catch
                // below treats as a failed check.
                long expected = Long.parseLong(referenceCrc);
                CRC32 crc = new CRC32();
                crc.update(data);
                if (crc.getValue() == expected) {
                    return true;
                }
                // Also accept a match that leaves out the last two bytes.
                crc.reset();
                // For example, a 100-byte file is also checked over its first 98 bytes.
                crc.update(data, 0, data.length - 2);
                return crc.getValue() == expected;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    /** Installs the configured current-version cache archive, validating before replacing. */
    public static void install(ConfigSource props, Path versionRoot) throws IOException {
        // Uses the same on/off setting and defaults as isNativeCacheCurrent, so both judge the
        // directory by the same CRC.
        if ("false".equalsIgnoreCase(props.getOrDefault("native_cache_enabled", "true"))) {
            return;
        }

        String version = props.getOrDefault("native_cache_version", "241");
        String url = props.getOrDefault("native_cache_url", DEFAULT_CACHE_URL);
        String checksum = props.getOrDefault("native_cache_reference_crc",
            "241".equals(version) ? "3881574585" : "");
        Path full = versionRoot.resolve("osrs/full");
        // The backup sits beside the active directory, so a swap is two renames within one parent.
        Path backup = full.resolveSibling("full.launcher-backup");
        Files.createDirectories(full.getParent());

        // Finish an interrupted swap: restore the backup if the active cache is invalid,
        // otherwise the backup is stale and gets removed.
        if (Files.exists(backup)) {
            // An invalid active directory means a swap stopped after the old cache was moved aside
            // but before the new one was moved in, so the backup is put back.
            if (!hasValidFiles(full, checksum)) {
                CacheFiles.delete(full);
                Files.move(backup, full);
            } else {
                CacheFiles.deleteTree(backup, ClientUpdater.fileCountProgress("Finishing previous OSRS installation"));
            }
        }

        // A valid cache without a marker is adopted by writing the current version into it. When a
        // marker exists, only an exact version match avoids a reinstall.
        if (hasValidFiles(full, checksum)) {
            Path marker = full.resolve(".launcher-native-version");
            if (!Files.exists(marker)) {
                Files.write(marker, version.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (new String(Files.readAllBytes(marker), StandardCharsets.UTF_8).trim().equals(version)) {
                return;
            }
        }

        // The download goes to a fixed path under the home directory and is deleted in the finally
        // block whether the install succeeds or fails.
        Path archive = ClientUpdater.getHomeDirectory().resolve(".downloads/native-cache.tar.gz.part");
        // Staging is created in the same parent as the active cache, so moving the extracted tree
        // into place is a rename within one directory.
        Path staging = Files.createTempDirectory(full.getParent(), ".native-stage-");
        try {
            Launcher.setState(LauncherState.DOWNLOADING_CACHE);
            // With no configured SHA-256 the value is null: an HTTPS download is then not
            // hash-checked, and a plain HTTP one is refused.
            Downloader.downloadFile(new URL(url), archive, props.get("native_cache_sha256"),
                ClientUpdater.downloadProgress("OSRS cache " + version));

            Launcher.setState(LauncherState.EXTRACTING_CACHE);
            Launcher.setStatus("Installing the matching full OSRS cache...");
            extractArchive(archive, staging, ClientUpdater.downloadProgress("Extracting OSRS cache"));

            // An archive may hold the cache under a top-level "cache" folder or directly at its
            // root; both layouts are tried, in that order.
            Path source = staging.resolve("cache");
            if (!hasValidFiles(source, checksum)) {
                source = staging;
                if (!hasValidFiles(source, checksum)) {
                    throw new IOException("Native cache package is incomplete, has the wrong revision, or has an unsupported layout.");
                }
            }

            // The marker is written before activation, so the directory is already tagged when it
            // becomes active.
            Files.write(source.resolve(".launcher-native-version"), version.getBytes(StandardCharsets.UTF_8));
            // The order matters: the old cache becomes the backup first, so at every point either
            // full or backup holds a cache, and the recovery step above can finish the job.
            if (Files.exists(full)) Files.move(full, backup);
            try {
                Files.move(source, full);
            } catch (IOException e) {
                // If activation failed, the old cache is moved back so the previous install stays
                // usable.
                if (Files.exists(backup) && !Files.exists(full)) Files.move(backup, full);
                throw e;
            }

            Launcher.setStatus("Finishing OSRS cache installation...");

            try {
                // Cleanup runs after activation; interruption leaves only a backup behind.
                CacheFiles.deleteTree(backup, ClientUpdater.fileCountProgress("Cleaning previous OSRS cache"));
            } catch (IOException e) {
                // The new cache is already active; a leftover backup is removed on the next install.
            }
        } finally {
            try {
                Files.deleteIfExists(archive);
            } catch (IOException e) {
                Launcher.writeLog("Could not remove downloaded OSRS staging file", e);
            }
            try {
                // When the archive root itself was activated, staging has already been moved to
                // full. Any failure here is ignored.
                CacheFiles.delete(staging);
            } catch (IOException ignored) {
                // Best-effort cleanup.
            }
        }
    }

    public static void extract(Path targzPath, Path destDir) throws IOException {
        extractArchive(targzPath, destDir, null);
    }

    /**
     * Reads 512-byte tar headers from the gzip stream until it reaches an all-zero block, writing
     * regular files and creating directories under destDir. Progress counts compressed bytes read
     * against the archive's file size.
     */
    public static void extractArchive(Path targzPath, Path destDir,
            Downloader.ProgressListener listener) throws IOException {
        Path root = destDir.toAbsolutePath().normalize();
        Files.createDirectories(root);
        // Holds lowercased relative paths, so two entries that differ only in letter case count as
        // duplicates.
        Set<String> seenPaths = new HashSet<>();
        long actualBytes = 0;
        int entryCount = 0;
        long compressedSize = Files.size(targzPath);
        long lastReport = 0;
        if (listener != null) listener.update(0, compressedSize);
        try (CountingInputStream compressedIn = new CountingInputStream(
                new BufferedInputStream(Files.newInputStream(targzPath)));
                InputStream in = new GZIPInputStream(compressedIn, 65536)) {
            byte[] header = new byte[512];
            byte[] buffer = new byte[65536];
            Set<Path> createdDirs = new HashSet<>();
            createdDirs.add(root);
            while (true) {
                // Reaching the end of the stream before a terminator block throws EOFException, so
                // a truncated archive is never taken as complete.
                readFully(in, header, 512);

                boolean hasData = false;
                for (byte value : header) {
                    if (value != 0) {
                        hasData = true;
                        break;
                    }
                }
                if (!hasData) break;

                // Verify the POSIX checksum before trusting name, size or type.
                long expectedChecksum = parseOctal(header, 148, 8);
                long checksum = 0;
                for (int index = 0; index < 512; index++) {
                    checksum += (index >= 148 && index < 156) ? 32 : (header[index] & 0xFF);
                }
                if (expectedChecksum != checksum) {
                    throw new IOException("Invalid TAR header checksum.");
                }

                // The entry cap and the cancellation check run once per header.
                if (++entryCount > 200000) throw new IOException("Too many native cache files.");
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("OSRS cache installation cancelled.");
                }
                long now = System.currentTimeMillis();
                if (listener != null && now - lastReport >= 200) {
                    // Capped one byte below the size, so the listener sees the full size only in
                    // the final report after the loop.
                    long shown = Math.min(compressedIn.bytesRead, Math.max(0, compressedSize - 1));
                    listener.update(shown, compressedSize);
                    lastReport = now;
                }
                // The size is stored as octal ASCII; for example, "00000001750" means 1000 bytes.
                long entrySize = parseOctal(header, 124, 12);

                // Accept only regular files and directories, and require every entry to
                // remain inside the destination directory.
                String name = readCString(header, 0, 100);
                // A non-empty prefix field at offset 345 is joined in front of the 100-byte name
                // to form the full path.
                String prefix = readCString(header, 345, 155);
                if (!prefix.isEmpty()) name = prefix + "/" + name;
                name = name.replace('\\', '/');
                // Absolute paths, and any name containing a colon as a drive-qualified name would,
                // are refused before resolving.
                if (name.startsWith("/") || name.indexOf(':') >= 0) {
                    throw new IOException("Unsafe native cache path.");
                }

                // After normalizing, a "../" escape leaves root and fails startsWith. Names that
                // collapse to root itself, such as "." or "a/..", are refused as well.
                Path target = root.resolve(name).normalize();
                if (!target.startsWith(root) || target.equals(root)) {
                    throw new IOException("Unsafe native cache path.");
                }
                String relative = root.relativize(target).toString().toLowerCase(Locale.ROOT);
                if (!seenPaths.add(relative)) {
                    throw new IOException("Duplicate native cache path.");
                }

                // Type flag '5' is a directory, and '0' or NUL is a regular file. Links and every
                // other type are refused.
                byte type = header[156];
                if (type == '5') {
                    if (entrySize != 0) throw new IOException("Invalid TAR directory size.");
                    Files.createDirectories(target);
                    createdDirs.add(target);
                } else if (type == 0 || type == '0') {
                    actualBytes += entrySize;
                    // The running total of declared file sizes is capped at 32 GiB (32 << 30
                    // bytes).
                    if (entrySize < 0 || actualBytes > (32L << 30)) {
                        throw new IOException("Native archive exceeds extraction limit.");
                    }
                    // createdDirs remembers parents that already exist, so createDirectories runs
                    // once per distinct parent.
                    if (createdDirs.add(target.getParent())) Files.createDirectories(target.getParent());
                    try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(target))) {
                        long remaining = entrySize;
                        while (remaining > 0) {
                            // Reads no more than the bytes left in this entry, so the stream stays
                            // aligned on the padding that follows.
                            int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                            if (read < 0) throw new EOFException("Truncated native cache archive.");
                            out.write(buffer, 0, read);
                            remaining -= read;
                        }
                    }
                } else {
                    throw new IOException("Unsupported native archive entry type: " + type);
                }

                // Entries are padded to a 512-byte boundary. For 1000 bytes, 1000 % 512 = 488, so
                // 24 padding bytes are skipped; a size that is a multiple of 512 needs none.
                int padding = (int) ((512 - (entrySize % 512)) % 512);
                if (padding > 0) readFully(in, buffer, padding);
            }

            // Consume legal NUL padding after the terminator; reject every other trailing record.
            int read;
            while ((read = in.read(buffer)) != -1) {
                for (int index = 0; index < read; index++) {
                    if (buffer[index] != 0) {
                        throw new IOException("Unexpected data after TAR terminator.");
                    }
                }
            }
        }
        // An archive holding only a terminator block is rejected here.
        if (entryCount == 0) throw new IOException("Native cache archive is empty.");
        if (listener != null) listener.update(compressedSize, compressedSize);
    }

    /**
     * Counts the bytes pulled from the compressed file to drive progress. GZIPInputStream buffers
     * its input, so the count can run ahead of the extracted data.
     */
    private static final class CountingInputStream extends FilterInputStream {
        long bytesRead;

        CountingInputStream(InputStream source) { super(source); }

        @Override public int read() throws IOException {
            int value = in.read();
            if (value >= 0) bytesRead++;
            return value;
        }

        @Override public int read(byte[] bytes, int offset, int length) throws IOException {
            int read = in.read(bytes, offset, length);
            if (read > 0) bytesRead += read;
            return read;
        }
    }

    /**
     * Loops because read may return fewer bytes than requested. Hitting the end of the stream
     * before length bytes throws EOFException.
     */
    private static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            int read = in.read(buffer, offset, length - offset);
            if (read < 0) throw new EOFException("Truncated native cache archive.");
            offset += read;
        }
    }

    /**
     * Stops at the first NUL or after length bytes, whichever comes first.
     */
    private static String readCString(byte[] buffer, int offset, int length) {
        int end = offset;
        while (end < offset + length && buffer[end] != 0) end++;
        return new String(buffer, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static long parseOctal(byte[] buffer, int offset, int length) throws IOException {
        // Trimming drops the spaces that tar writers use as padding, and an empty field parses as
        // 0.
        String raw = readCString(buffer, offset, length).trim();
        try {
            return raw.isEmpty() ? 0 : Long.parseLong(raw, 8);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid TAR size/checksum.", e);
        }
    }

}
