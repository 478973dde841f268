/*
 * Fetches the launcher configuration from a URL, drops byte-order-mark characters, parses the JSON
 * and wraps its root object in a JsonConfig; bad JSON or a non-object root becomes an IOException.
 */
package app.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;

import app.launcher.Downloader;

public final class ConfigLoader {

    private final URL url;

    public ConfigLoader(URL url) {
        this.url = url;
    }

    public ConfigSource load() throws IOException {
        try {
            // Every U+FEFF character is removed, not only a leading one.
            String configJson = Downloader.downloadString(url, 256 * 1024)
                    .replace("\uFEFF", "");
            JsonElement root = new JsonParser().parse(configJson);
            if (!root.isJsonObject()) {
                throw new IOException("Launcher configuration must be a JSON object.");
            }
            return new JsonConfig(root.getAsJsonObject());
        } catch (JsonParseException | IllegalStateException ex) {
            throw new IOException("The configuration link did not return valid JSON.", ex);
        }
    }
}
