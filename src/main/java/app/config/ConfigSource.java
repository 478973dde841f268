/*
 * String lookup by key, where getOrDefault substitutes the fallback only when get returns null,
 * not when it returns an empty string.
 */
package app.config;

public interface ConfigSource {

    String get(String key);

    default String getOrDefault(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }
}
