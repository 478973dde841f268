/*
 * Unpacks and installs client cache archives. extract makes two passes over a ZIP. The first pass
 * sums declared entry sizes against a 32 GiB cap and supplies the progress total. The second pass
 * rejects escaping, absolute or case-insensitively duplicate paths, and copies each file while
 * checking its size and CRC. install extracts into a staging folder beside the cache directory and
 * locates the single complete cache folder inside it. It then carries over local settings and
 * account files and swaps the folder in, keeping the old directory as a .launcher-backup sibling
 * that restoreBackup settles on later runs.
 */
package app.launcher;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.core.Launcher;

public final class CacheFiles {
    /**
     * 32 GiB, applied both to the sum of declared sizes and to the bytes actually written.
     */
    private static final long MAX_TOTAL_BYTES = 32L * 1024L * 1024L * 1024L;
    /**
     * Counted over every entry, directory entries included.
     */
    private static final int MAX_ENTRY_COUNT = 200_000;

    private CacheFiles() {
    }

    public static void extract(Path zipFile, Path targetDirectory) throws IOException {
        extract(zipFile, targetDirectory, null);
    }

    /**
     * Extracts every entry of zipFile under targetDirectory, creating that directory first. It
     * throws IOException at the first unsafe, duplicate, oversized or corrupt entry and leaves
     * files already written in place.
     */
    public static void extract(final Path zipFile, final Path targetDirectory,
                               final Downloader.ProgressListener progress) throws IOException {
        Path target = targetDirectory.toAbsolutePath().normalize();
        Files.createDirectories(target);
        Set<String> seen = new HashSet<String>();
        int entryCount = 0;
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            long totalBytes = 0L;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Sizes of -1 (unknown) and 0 are skipped, so the total covers only entries that
                // declare a positive size.
                if (!entry.isDirectory() && entry.getSize() > 0) {
                    // Comparing against the remaining allowance, rather than adding first, keeps
                    // the sum from overflowing a long.
                    if (entry.getSize() > MAX_TOTAL_BYTES - totalBytes) {
                        throw new IOException("Archive exceeds extraction limit.");
                    }
                    totalBytes += entry.getSize();
                }
            }
            long copiedBytes = 0L;
            long nextProgress = 0L;
            if (progress != null) {
                progress.update(0, totalBytes);
            }
            // One 64 KiB buffer is reused for every entry.
            byte[] buffer = new byte[65_536];
            // Directories already created, so createDirectories runs once per parent rather than
            // once per file.
            Set<Path> preparedDirs = new HashSet<>();
            preparedDirs.add(target);
            entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                entryCount++;
                if (entryCount > MAX_ENTRY_COUNT) {
                    throw new IOException("Too many files in archive.");
                }
                String name = entry.getName().replace('\\', '/');
                // Rejects absolute paths, anything containing a colon such as drive letters, and
                // NUL characters, before the name is resolved.
                if (name.startsWith("/") || name.indexOf(':') >= 0 || name.indexOf('\0') >= 0) {
                    throw new IOException("Unsafe archive path.");
                }
                Path output = target.resolve(name).normalize();
                // After normalize, "../x" lands outside target and is refused; "./" normalizes to
                // target itself and is refused too.
                if (!output.startsWith(target) || output.equals(target)) {
                    throw new IOException("Unsafe archive path.");
                }
                // Lower-casing with the ROOT locale makes "A/b.dat" and "a/B.dat" collide, since
                // on a case-insensitive file system the second would overwrite the first.
                String caseInsensitive = target.relativize(output)
                        .toString().toLowerCase(java.util.Locale.ROOT);
                if (!seen.add(caseInsensitive)) {
                    throw new IOException("Duplicate archive path: " + name);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(output);
                    preparedDirs.add(output);
                } else {
                    // Set.add returns true only for a parent not yet prepared.
                    if (preparedDirs.add(output.getParent())) {
                        Files.createDirectories(output.getParent());
                    }
                    CRC32 crc = new CRC32();
                    long uncompressed = 0L;
                    try (InputStream input = zip.getInputStream(entry);
                         OutputStream fileOutput =
                                 new BufferedOutputStream(Files.newOutputStream(output))) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked once per buffer, so interrupting the thread stops extraction
                            // in the middle of a file.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedIOException("Cache installation cancelled.");
                            }
                            uncompressed += read;
                            copiedBytes += read;
                            // Tracks real bytes written, which also limits entries whose data is
                            // larger than their declared size.
                            if (copiedBytes > MAX_TOTAL_BYTES) {
                                throw new IOException("Archive exceeds extraction limit.");
                            }
                            crc.update(buffer, 0, read);
                            fileOutput.write(buffer, 0, read);
                            long now = System.currentTimeMillis();
                            // nextProgress starts at 0, so the first chunk reports at once; later
                            // reports come at least 200 ms apart.
                            if (progress != null && now - nextProgress >= 200L) {
                                progress.update(copiedBytes, totalBytes);
                                nextProgress = now;
                            }
                        }
                    }
                    // Rejects truncated or altered data; an entry whose declared size or CRC is -1
                    // also fails, because no byte count or checksum equals -1.
                    if (uncompressed != entry.getSize() || crc.getValue() != entry.getCrc()) {
                        throw new IOException("Archive file failed validation: " + name);
                    }
                }
            }
            if (progress != null) {
                progress.update(copiedBytes, totalBytes);
            }
        }
        // entryCount includes directory entries, so only an archive with no entries at all is
        // rejected here.
        if (entryCount == 0) {
            throw new IOException("The downloaded archive is empty.");
        }
    }

    /**
     * Complete means main_file_cache.dat, or .dat2 when .dat is not a regular file, exists and is
     * non-empty, idx0 exists and is non-empty, and idx1 to idx4 exist at any size. Any I/O error
     * counts as incomplete.
     */
    public static boolean isCacheComplete(Path cacheDirectory) {
        try {
            Path data = Files.isRegularFile(cacheDirectory.resolve("main_file_cache.dat"))
                    ? cacheDirectory.resolve("main_file_cache.dat")
                    : cacheDirectory.resolve("main_file_cache.dat2");
            if (!Files.isRegularFile(data) || Files.size(data) == 0) {
                return false;
            }
            Path firstIndex = cacheDirectory.resolve("main_file_cache.idx0");
            if (!Files.isRegularFile(firstIndex) || Files.size(firstIndex) == 0) {
                return false;
            }
            for (int i = 1; i <= 4; i++) {
                if (!Files.isRegularFile(cacheDirectory.resolve("main_file_cache.idx" + i))) {
                    return false;
                }
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Walks at most 8 levels below extractedRoot, including the root itself, and needs exactly one
     * directory to pass isCacheComplete; zero matches or several matches fail.
     */
    public static Path findCacheFolder(Path extractedRoot) throws IOException {
        final List<Path> matches = new ArrayList<Path>();
        try (Stream<Path> stream = Files.walk(extractedRoot, 8)) {
            stream.filter(path -> Files.isDirectory(path) && isCacheComplete(path))
                    .forEach(matches::add);
        }
        if (matches.size() != 1) {
            throw new IOException("Cache ZIP must contain one complete cache folder (data file and indexes 0-4).");
        }
        return matches.get(0);
    }

    /**
     * Settles an interrupted install. If the backup exists and the cache is complete, the swap had
     * finished and the backup is deleted. Otherwise the partial cache is removed and the backup is
     * moved back.
     */
    public static void restoreBackup(Path cacheDirectory) throws IOException {
        Path backup = cacheDirectory.resolveSibling(
                cacheDirectory.getFileName() + ".launcher-backup");
        if (!Files.exists(backup)) {
            return;
        }
        if (isCacheComplete(cacheDirectory)) {
            deleteTree(backup, ClientUpdater.fileCountProgress("Finishing previous installation"));
            return;
        }
        if (Files.exists(cacheDirectory)) {
            delete(cacheDirectory);
        }
        Files.move(backup, cacheDirectory);
    }

    /**
     * Starts by settling any earlier run through restoreBackup. The staging folder is created in
     * the cache directory's parent, the same place the backup goes.
     */
    public static void install(
            Path zipFile,
            Path cacheDirectory,
            Downloader.ProgressListener progress) throws IOException {
        restoreBackup(cacheDirectory);
        Path parent = cacheDirectory.toAbsolutePath().getParent();
        Path stage = Files.createTempDirectory(parent, ".cache-stage-");
        Path backup = cacheDirectory.resolveSibling(
                cacheDirectory.getFileName() + ".launcher-backup");
        try {
            extract(zipFile, stage, progress);
            Launcher.setStatus("Checking the extracted cache...");
            // Found from the ZIP's own entry names, mapped onto the stage, rather than by walking
            // the stage.
            Path extractedCache = findCacheFolderInZip(zipFile, stage);
            String[] localFiles = {
                    "settings.json", "settings.dat", "settings.properties",
                    "accounts.dat", "accounts.json"
            };
            // Carries user files from the live cache into the new one so they survive the swap.
            // NOFOLLOW_LINKS makes symbolic links fail isRegularFile, so links are not copied.
            for (String localFile : localFiles) {
                Path source = cacheDirectory.resolve(localFile);
                if (Files.isRegularFile(source, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    Files.copy(source, extractedCache.resolve(localFile),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Between this move and the next there is no cache directory; if the process stops
            // here, restoreBackup on a later run moves the backup back.
            if (Files.exists(cacheDirectory)) {
                Files.move(cacheDirectory, backup);
            }
            try {
                Files.move(extractedCache, cacheDirectory);
            } catch (IOException moveFailure) {
                // Rolls back only when the old cache was moved away and nothing has taken its
                // place.
                if (Files.exists(backup) && !Files.exists(cacheDirectory)) {
                    Files.move(backup, cacheDirectory);
                }
                throw moveFailure;
            }
            Launcher.setStatus("Finishing cache installation...");
            try {
                deleteTree(backup, ClientUpdater.fileCountProgress("Cleaning previous cache"));
            } catch (IOException ignored) {
                // A leftover backup is removed by restoreBackup on a later run.
            }
        } finally {
            try {
                delete(stage);
            } catch (IOException ignored) {
                // Failing to remove the staging folder is not fatal.
            }
        }
    }

    /**
     * Maps each entry name onto the extraction root and collects the parent folder of every .dat
     * or .dat2 file whose folder passes isCacheComplete. A folder holding both files counts once
     * because the set removes duplicates. Two separate complete folders fail.
     */
    private static Path findCacheFolderInZip(Path zipFile, Path extractedRoot) throws IOException {
        Set<Path> cacheFolders = new HashSet<Path>();
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName().replace('\\', '/');
                Path candidate = extractedRoot.resolve(name).normalize();
                // getFileName is null when the name normalizes to a root path.
                if (candidate.getFileName() == null) { continue; }
                String fileName = candidate.getFileName().toString();
                if ((fileName.equals("main_file_cache.dat")
                        || fileName.equals("main_file_cache.dat2"))
                        && isCacheComplete(candidate.getParent())) {
                    cacheFolders.add(candidate.getParent());
                }
            }
        }
        if (cacheFolders.size() != 1) {
            throw new IOException("Cache ZIP must contain one complete cache folder (data file and indexes 0-4).");
        }
        return cacheFolders.iterator().next();
    }

    public static void delete(Path path) throws IOException {
        deleteTree(path, null);
    }

    /**
     * Deletes files first and then each directory after its contents are gone. progress receives
     * the running file count with -1 as the total, because the total is not counted in advance. A
     * path that does not exist, checked without following links, is left alone.
     */
    public static void deleteTree(Path path, final Downloader.ProgressListener progress) throws IOException {
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            private long count;

            // Starts at 0, so the first deleted file is reported immediately.
            private long lastReport;

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Files.delete(file);
                count++;
                long now = System.currentTimeMillis();
                if (progress != null && now - lastReport >= 200L) {
                    progress.update(count, -1L);
                    lastReport = now;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exception)
                    throws IOException {
                // Rethrows an error from listing the directory instead of trying to delete a
                // directory that may still hold files.
                if (exception != null) {
                    throw exception;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
