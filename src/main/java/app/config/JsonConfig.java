/*
 * Serves configuration values from a Gson object and expands ${name} placeholders by recursively
 * looking up the named keys in the same object. Each get starts a fresh set of keys being
 * resolved: resolveValue adds a key on entry and removes it on exit, so cycles are caught while
 * repeated references still work. Non-value fields, missing references and cycles raise
 * IllegalArgumentException.
 */
package app.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JsonConfig implements ConfigSource {
    /**
     * The name runs up to the first closing brace, so "${a${b}}" captures "a${b" as the key.
     */
    private static final Pattern PLACEHOLDER_PATTERN =
            Pattern.compile("\\$\\{([^}]+)}");

    private final JsonObject json;

    public JsonConfig(JsonObject json) {
        this.json = Objects.requireNonNull(json);
    }

    @Override
    public String get(String key) {
        return resolveValue(key, new HashSet<String>());
    }

    private String resolveValue(String key, Set<String> visiting) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive()) {
            throw new IllegalArgumentException(
                    "Configuration field must be a value: " + key);
        }
        // A key already on the chain means a cycle; with a = "${b}" and b = "${a}", the second
        // visit to a fails here.
        if (!visiting.add(key)) {
            throw new IllegalArgumentException(
                    "Circular configuration reference: " + key);
        }
        try {
            Matcher matcher = PLACEHOLDER_PATTERN.matcher(element.getAsString());
            StringBuffer resolved = new StringBuffer();
            while (matcher.find()) {
                String value = resolveValue(matcher.group(1), visiting);
                if (value == null) {
                    throw new IllegalArgumentException(
                            "Missing configuration field: " + matcher.group(1));
                }
                // quoteReplacement keeps any $ or backslash in a resolved value literal, so they
                // are not read as group references.
                matcher.appendReplacement(resolved, Matcher.quoteReplacement(value));
            }
            matcher.appendTail(resolved);
            return resolved.toString();
        } finally {
            visiting.remove(key);
        }
    }
}
