/*
 * Wraps one YAML mapping with its dotted path from the document root so each typed getter can name
 * the exact key in its error message. child and optionalChild build nested instances with the
 * extended path. Getters that take a default treat an absent key and an explicit null alike, while
 * the others require a value. The wrapper keeps the map it was given without copying it.
 */
package com.galritra.corestructuresx.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class YamlMap {
    private final Map<String, Object> values;
    private final String path;

    /**
     * A null map becomes empty and a null or blank path becomes the root, where join returns the
     * bare key.
     */
    public YamlMap(Map<String, Object> values, String path) {
        this.values = values == null ? Collections.emptyMap() : values;
        this.path = path == null || path.isBlank() ? "" : path;
    }

    public Object raw(String key) {
        return this.values.get(key);
    }

    public boolean contains(String key) {
        return this.values.containsKey(key);
    }

    public YamlMap child(String key) throws ConfigLoadException {
        Object raw = this.values.get(key);
        if (raw instanceof Map<?, ?> map) {
            return new YamlMap(castMap(map), this.join(key));
        }
        throw new ConfigLoadException("Path: " + this.join(key) + "\nProblem: expected a YAML section.");
    }

    /**
     * A missing or null key yields empty, but a present non-map value still throws through child.
     */
    public Optional<YamlMap> optionalChild(String key) throws ConfigLoadException {
        if (!this.values.containsKey(key) || this.values.get(key) == null) {
            return Optional.empty();
        }
        return Optional.of(this.child(key));
    }

    /**
     * A non-string such as the number 5, or a blank string, fails; no conversion is attempted.
     */
    public String string(String key) throws ConfigLoadException {
        Object raw = this.values.get(key);
        if (raw instanceof String value && !value.isBlank()) {
            return value;
        }
        throw new ConfigLoadException("Path: " + this.join(key) + "\nProblem: expected a non-empty string.");
    }

    /**
     * Only absence or null selects the default; a present blank or non-string value still throws.
     */
    public String string(String key, String defaultValue) throws ConfigLoadException {
        if (!this.values.containsKey(key) || this.values.get(key) == null) {
            return defaultValue;
        }
        return this.string(key);
    }

    /**
     * Requires a real Boolean, so the quoted string "true" fails.
     */
    public boolean bool(String key, boolean defaultValue) throws ConfigLoadException {
        if (!this.values.containsKey(key) || this.values.get(key) == null) {
            return defaultValue;
        }
        Object raw = this.values.get(key);
        if (raw instanceof Boolean value) {
            return value;
        }
        throw new ConfigLoadException("Path: " + this.join(key) + "\nProblem: expected true or false.");
    }

    /**
     * Numbers are narrowed with intValue, so 2.7 gives 2. Strings are trimmed and parsed, so " 20
     * " gives 20 while "2.7" fails. A missing key fails because null matches neither branch.
     */
    public int integer(String key) throws ConfigLoadException {
        Object raw = this.values.get(key);
        if (raw instanceof Number number) {
            return number.intValue();
        }
        if (raw instanceof String string) {
            try {
                return Integer.parseInt(string.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        throw new ConfigLoadException("Path: " + this.join(key) + "\nProblem: expected an integer.");
    }

    public int integer(String key, int defaultValue) throws ConfigLoadException {
        if (!this.values.containsKey(key) || this.values.get(key) == null) {
            return defaultValue;
        }
        return this.integer(key);
    }

    /**
     * Follows the same rules as integer but yields doubles, so both 18 and "18.5" are accepted.
     */
    public double decimal(String key, double defaultValue) throws ConfigLoadException {
        if (!this.values.containsKey(key) || this.values.get(key) == null) {
            return defaultValue;
        }
        Object raw = this.values.get(key);
        if (raw instanceof Number number) {
            return number.doubleValue();
        }
        if (raw instanceof String string) {
            try {
                return Double.parseDouble(string.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        throw new ConfigLoadException("Path: " + this.join(key) + "\nProblem: expected a number.");
    }

    public List<?> list(String key) throws ConfigLoadException {
        Object raw = this.values.get(key);
        if (raw instanceof List<?> list) {
            return list;
        }
        throw new ConfigLoadException("Path: " + this.join(key) + "\nProblem: expected a list.");
    }

    public Map<String, Object> values() {
        return this.values;
    }

    /**
     * At the root, join("storage") is storage; inside that child, join("type") is storage.type.
     */
    public String join(String key) {
        return this.path.isBlank() ? key : this.path + "." + key;
    }

    /**
     * Copies into a LinkedHashMap to keep source order and rejects a non-string key such as an
     * integer. The error has no path because none is known here.
     */
    public static Map<String, Object> castMap(Map<?, ?> map) throws ConfigLoadException {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof String key)) {
                throw new ConfigLoadException("Problem: YAML keys must be strings.");
            }
            result.put(key, entry.getValue());
        }
        return result;
    }

    /**
     * Trims, turns hyphens into underscores and upper-cases in the root locale, so " paste-mode "
     * becomes PASTE_MODE.
     */
    public static String normalizeEnum(String value) {
        return value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
    }
}
