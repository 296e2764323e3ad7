// Stand-in for Paper's API (not Paper): creates, enables and disables plugins for the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /**
     * Reads plugin.yml through the class loader, creates the main class with its no-argument
     * constructor, and gives it the data folder pluginsFolder/name and a logger from the factory.
     */
    public static JavaPlugin loadPlugin(ClassLoader classLoader, File pluginsFolder, Function<String, Logger> loggers) throws IOException, ReflectiveOperationException {
        URL descriptor = classLoader.getResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException("plugin.yml not found");
        }
        PluginDescriptionFile description;
        try (InputStream in = descriptor.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        Class<?> main = Class.forName(description.getMain(), true, classLoader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginsFolder, description.getName()), loggers.apply(description.getName()), classLoader);
        return plugin;
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
