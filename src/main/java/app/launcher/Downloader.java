/*
 * Fetches resources over HTTP or HTTPS for the launcher. Both download methods go through
 * openRedirectingConnection, which follows redirects by hand so that each hop's scheme can be
 * checked. Both retry up to three times, with retryDelay pausing between attempts. downloadString
 * buffers a size-capped response in memory. downloadFile streams the body to the target path,
 * reports throttled progress, checks the length and then the SHA-256 through verifySha256, and
 * deletes the partial file whenever an attempt fails. Interrupting the calling thread cancels a
 * download, which surfaces as InterruptedIOException.
 */
package app.launcher;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

// HTTP download primitives: open a link with manual, validated redirects and
// retries, pull a small response into a string, stream a file to disk with
// progress + cancellation, and SHA-256 verification.
public final class Downloader {

    private Downloader() {}

    /**
     * Receives cumulative bytes and the expected total. downloadFile passes -1 as the total when
     * the server sends no length, and extractArchive passes the compressed archive size instead.
     */
    public static interface ProgressListener {
        void update(long bytesDone, long bytesTotal);
    }

    /**
     * Returns a connection that has already answered HTTP 200, and the caller must disconnect it.
     * Every other connection opened here is disconnected before the loop moves on. At most nine
     * connections are opened, so eight redirects are followed and a ninth fails with the
     * too-many-redirects error.
     */
    private static HttpURLConnection openRedirectingConnection(URL start) throws IOException {
        URL cursor = start;
        for (int redirects = 0; redirects < 9; redirects++) {
            String scheme = cursor.getProtocol();
            // Checked on every hop, so a redirect to any other scheme is rejected just like a bad
            // starting URL.
            if (!"https".equals(scheme) && !"http".equals(scheme)) {
                throw new IOException("Only HTTP/HTTPS download links are supported.");
            }
            HttpURLConnection connection = (HttpURLConnection) cursor.openConnection();
            // Redirects are followed manually below so that each target's scheme can be vetted;
            // automatic following would skip those checks.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            // The read timeout in milliseconds can be overridden by a system property and defaults
            // to 30 seconds.
            connection.setReadTimeout(Integer.getInteger("arcus.readTimeoutMillis", 30000));
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "ArcusLauncher/2.0");
            // Asking for identity encoding keeps the body's byte count equal to Content-Length,
            // which downloadFile compares against.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");

            int code;
            try {
                // getResponseCode performs the request. On failure the connection is released
                // before the exception reaches the caller's retry loop.
                code = connection.getResponseCode();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
            // Only 200 counts as success. A 204, a 206 or any other status that is not a redirect
            // falls through to the error below.
            if (code == HttpURLConnection.HTTP_OK) return connection;

            String location = connection.getHeaderField("Location");
            connection.disconnect();
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER
                || code == 307
                || code == 308;
            if (!redirect || location == null) {
                throw new IOException("Download server returned HTTP " + code
                    + " (" + cursor.getHost() + ").");
            }
            URL next = new URL(cursor, location);
            // A downgrade from HTTPS to HTTP is refused, while an upgrade from HTTP to HTTPS is
            // allowed.
            if ("https".equals(scheme) && !"https".equals(next.getProtocol())) {
                throw new IOException("Refusing an insecure download redirect.");
            }
            cursor = next;
        }
        throw new IOException("Too many download redirects.");
    }

    /** Downloads a small URL into a string. */
    public static String downloadString(URL url, int maxBytes) throws IOException {
        // Holds the latest failure, so the final throw reports the third attempt's error.
        IOException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = openRedirectingConnection(url);
                try (InputStream in = connection.getInputStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[4096];
                    int read;
                    while ((read = in.read(chunk)) != -1) {
                        // Checked before writing, so the buffer never holds more than maxBytes. An
                        // oversized response is an IOException and is therefore retried like a
                        // network error.
                        if (buffer.size() + read > maxBytes) {
                            throw new IOException("Server response is too large.");
                        }
                        buffer.write(chunk, 0, read);
                    }
                    // Decoding happens only after the whole body has arrived, so a multi-byte
                    // UTF-8 character split across two chunks still decodes correctly.
                    return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                last = e;
                retryDelay(attempt);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        throw last;
    }

    /**
     * Downloads a file to disk. expectedSha256 may be null to skip verification of an HTTPS
     * download; a plain HTTP one, which anyone on the way can alter, is refused without it.
     */
    public static void downloadFile(URL url, Path target, String expectedSha256,
            ProgressListener progress) throws IOException {
        if ("http".equals(url.getProtocol()) && (expectedSha256 == null || expectedSha256.trim().isEmpty())) {
            throw new IOException("A plain HTTP download needs its SHA-256 in the launcher configuration.");
        }
        // toAbsolutePath keeps getParent from returning null when the target is a bare file name
        // such as "x.bin".
        Files.createDirectories(target.toAbsolutePath().getParent());
        IOException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = openRedirectingConnection(url);
                // This is -1 when the server sends no Content-Length. Progress then stays at 0%,
                // and only the empty-body check applies.
                long total = connection.getContentLengthLong();
                byte[] buffer = new byte[1 << 16];
                long done = 0;
                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                        FileOutputStream out = new FileOutputStream(target.toFile())) {
                    int read;
                    int lastPct = -1;
                    long lastUpdate = 0;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked after each read, so a cancellation takes effect within one 64
                        // KiB buffer or one read timeout.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Download cancelled.");
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        // For example, a total of 1000 with 250 done gives 25. The min keeps the
                        // value at 100 when the body runs longer than announced.
                        int pct = total > 0 ? (int) Math.min(100.0, done * 100.0 / total) : 0;
                        long now = System.currentTimeMillis();
                        // Reports on every whole-percent change or at least every 250 ms. Because
                        // lastUpdate starts at 0, the first chunk always reports.
                        if (progress != null && (pct != lastPct || now - lastUpdate >= 250)) {
                            progress.update(done, total);
                            lastPct = pct;
                            lastUpdate = now;
                        }
                    }
                    // Forces the written bytes to the storage device before the file is
                    // length-checked and hashed.
                    out.getFD().sync();
                }
                // Rejects an empty body. When a length was announced, it also rejects any
                // mismatch, such as 999 bytes received against a Content-Length of 1000.
                if (done == 0 || (total >= 0 && done != total)) {
                    throw new IOException("The download is empty or incomplete. Please retry.");
                }
                verifySha256(target, expectedSha256);
                // This last report passes done as the total, so listeners see completion even when
                // the length was unknown.
                if (progress != null) progress.update(done, done);
                return;
            } catch (IOException e) {
                // Removes a partial or unverified file, so a failed attempt leaves nothing at the
                // target; the next attempt rewrites it from scratch.
                Files.deleteIfExists(target);
                last = e;
                retryDelay(attempt);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        throw last;
    }

    /**
     * Waits 500 ms after the first failure and 1000 ms after the second. An interrupt during the
     * wait restores the interrupt flag and throws, which ends the remaining attempts.
     */
    private static void retryDelay(int attempt) throws InterruptedIOException {
        // Attempt 2 is the last one, so there is nothing to wait for.
        if (attempt >= 2) return;
        try {
            Thread.sleep(500L * (attempt + 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Download cancelled.");
        }
    }

    /**
     * Hashes the file in 64 KiB chunks and returns 64 lowercase hex digits, the form that
     * verifySha256 compares against.
     */
    public static String sha256Of(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(path)) {
                byte[] buffer = new byte[1 << 16];
                int read;
                while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    /** No-op when expectedSha256 is null or blank; throws IOException on a malformed value or mismatch. */
    public static void verifySha256(Path path, String expectedSha256) throws IOException {
        if (expectedSha256 == null || expectedSha256.trim().isEmpty()) return;
        // Trimmed and lowercased so that an uppercase or padded configured value still matches the
        // lowercase output of sha256Of.
        String expected = expectedSha256.trim().toLowerCase(Locale.ROOT);
        if (!expected.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid SHA-256 in launcher configuration.");
        }
        if (!sha256Of(path).equals(expected)) {
            throw new IOException("Download checksum mismatch. Please retry.");
        }
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move where the file system
     * cannot do it atomically.
     */
    public static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
