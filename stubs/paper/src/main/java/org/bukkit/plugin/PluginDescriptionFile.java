// Stand-in for Paper's API (not Paper): the plugin.yml fields that a server needs to load a plugin.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> commands;

    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        // No name check or space replacement, unlike Paper.
        this.name = required(yaml, "name");
        this.main = required(yaml, "main");
        this.version = required(yaml, "version");
        Object declared = yaml.get("commands");
        this.commands = declared instanceof Map<?, ?> map ? map.keySet().stream().map(String::valueOf).toList() : List.of();
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    /**
     * The names of the commands that plugin.yml declares.
     */
    public List<String> getCommandNames() {
        // Paper offers getCommands, a map, instead.
        return commands;
    }

    private static String required(Map<String, Object> yaml, String key) {
        Object value = yaml == null ? null : yaml.get(key);
        if (value == null) {
            // Paper throws InvalidDescriptionException here instead.
            throw new IllegalArgumentException("plugin.yml has no " + key + ".");
        }
        return String.valueOf(value);
    }
}
