/*
 * Downloads one URL into a .part file next to its destination and passes the expected SHA-256 to
 * downloadFile. The file is then either moved into place or installed as a cache archive. The
 * .part file is deleted afterwards, whether or not the steps succeed.
 */
package app.launcher;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DownloadTask {
    private final URL url;

    private final Path destination;

    private final String sha256;

    public DownloadTask(URL url, Path destination, String sha256) {
        this.url = url;
        this.destination = destination;
        this.sha256 = sha256;
    }

    public void download(String label, boolean extractAsCache) throws IOException {
        Path temp = destination.resolveSibling(destination.getFileName() + ".part");
        try {
            Downloader.downloadFile(url, temp, sha256,
                    ClientUpdater.downloadProgress(label));
            if (extractAsCache) {
                // With extractAsCache the cache directory is the destination's parent, so the
                // destination's own name only decides the .part file name.
                CacheFiles.install(temp, destination.getParent(),
                        ClientUpdater.downloadProgress(label));
            } else {
                Downloader.moveReplacing(temp, destination);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
