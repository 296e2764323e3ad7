// Part of the stand-in for Paper (not Paper): a server with one world, players that console
// commands move, a tick loop with a scheduler, and plugins loaded from plugins/ as Paper loads them.
package com.galritra.standin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Everything a person would see, log lines and messages to the console or to players, goes to one
 * output as plain text, so a run can be read and a test can check it.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    /** TPS and tick time are measured over this many recent ticks. */
    private static final int MEASURED_TICKS = 20;

    private final Path root;
    private final Consumer<String> output;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private final ConsoleCommandSender console = new Console();
    private final long[] tickStarts = new long[MEASURED_TICKS];
    private final long[] tickDurations = new long[MEASURED_TICKS];
    private volatile long currentTick;
    private volatile boolean running = true;

    /**
     * The server's folder holds plugins/ and worlds/; the world "world" is read back from there.
     */
    public StandInServer(Path root, Consumer<String> output) throws IOException {
        this.root = root;
        this.output = output;
        StandInWorld world = new StandInWorld("world", this);
        world.load(worldFile(world.getName()));
        worlds.put(world.getName(), world);
        Bukkit.setServer(this);
    }

    /**
     * Each jar gets its own class loader whose parent is the server's, as in Paper, so plugins see
     * the server's API and libraries but not each other's classes.
     */
    public void loadPlugins() throws IOException {
        Files.createDirectories(pluginsFolder().toPath());
        File[] jars = pluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (IOException | ReflectiveOperationException | RuntimeException ex) {
                print("[SEVERE] Could not load '" + jar + "': " + ex);
            }
        }
    }

    public JavaPlugin loadPlugin(ClassLoader classLoader) throws IOException, ReflectiveOperationException {
        JavaPlugin plugin = JavaPluginLoader.loadPlugin(classLoader, pluginsFolder(), this::pluginLogger);
        plugins.put(plugin.getName(), plugin);
        plugin.getLogger().info("Loading server plugin " + plugin.getDescription().getFullName());
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : List.copyOf(plugins.values())) {
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                JavaPluginLoader.setEnabled(plugin, true);
            } catch (RuntimeException ex) {
                print("[SEVERE] Error occurred while enabling " + plugin.getDescription().getFullName() + ": " + ex);
                disablePlugin(plugin);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Calls onDisable and cancels the plugin's tasks, as Paper does.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !javaPlugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled(javaPlugin, false);
        } catch (RuntimeException ex) {
            print("[SEVERE] Error occurred while disabling " + plugin.getDescription().getFullName() + ": " + ex);
        }
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /**
     * Disables the plugins in reverse order, then saves the worlds, then ends the tick loop.
     */
    public void stop() {
        print("Stopping the server");
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disablePlugin(loaded.get(i));
        }
        for (StandInWorld world : worlds.values()) {
            try {
                world.save(worldFile(world.getName()));
            } catch (IOException ex) {
                print("[SEVERE] Could not save world " + world.getName() + ": " + ex.getMessage());
            }
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Safe from any thread: the line runs on the main thread at the start of the next tick.
     */
    public void enqueueConsoleLine(String line) {
        consoleLines.add(line);
    }

    /**
     * One tick: the console lines typed since the last one, then every task that is due. Tests
     * call it directly instead of waiting for the tick loop.
     */
    public void tick() {
        long start = System.nanoTime();
        currentTick++;
        int slot = (int) (currentTick % MEASURED_TICKS);
        // Recorded first, so a task that asks for the TPS during this tick sees this tick's start.
        tickStarts[slot] = start;
        for (String line = consoleLines.poll(); line != null; line = consoleLines.poll()) {
            runConsoleLine(line);
        }
        for (Task task : tasks) {
            if (task.isCancelled() || task.nextRun > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                task.cancel();
            }
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                print("[WARNING] Task for " + task.plugin.getName() + " generated an exception: " + ex);
            }
        }
        tickDurations[slot] = System.nanoTime() - start;
    }

    /**
     * Runs a line as the console, which has every permission. An exception from a plugin's
     * command is printed rather than ending the server.
     */
    public void runConsoleLine(String line) {
        print("> " + line);
        try {
            dispatchCommand(console, line);
        } catch (RuntimeException ex) {
            print("[SEVERE] Unhandled exception executing '" + line + "': " + ex);
        }
    }

    /**
     * A plugin's command goes to its executor. Otherwise the stand-in's own commands stand in for
     * what players and their client do; any other line is answered "Unknown command", so the
     * commands that a plugin dispatches can be seen.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = command(label);
        if (command != null) {
            return command.execute(sender, label, args);
        }
        switch (label) {
            case "player" -> movePlayer(sender, args);
            case "op" -> op(sender, args);
            case "as" -> runAs(sender, args);
            case "tab" -> tabComplete(sender, commandLine.stripLeading().substring(label.length()).stripLeading());
            case "block" -> sender.sendMessage(Component.text(args.length == 4 && getWorld(args[0]) != null
                    ? blockState(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]))
                    : "Usage: block <world> <x> <y> <z>"));
            case "stop" -> stop();
            default -> {
                sender.sendMessage(Component.text("Unknown command: " + commandLine));
                return false;
            }
        }
        return true;
    }

    /**
     * player name world x y z [yaw]: joins the player, or moves one already online.
     */
    private void movePlayer(CommandSender sender, String[] args) {
        World world = args.length >= 5 ? getWorld(args[1]) : null;
        if (world == null) {
            sender.sendMessage(Component.text("Usage: player <name> <world> <x> <y> <z> [yaw]"));
            return;
        }
        StandInPlayer player = players.computeIfAbsent(args[0].toLowerCase(Locale.ROOT), key -> new StandInPlayer(args[0], this));
        float yaw = args.length > 5 ? Float.parseFloat(args[5]) : 0.0f;
        player.teleport(new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]), yaw));
        sender.sendMessage(Component.text(player.getName() + " is in " + world.getName() + " at " + args[2] + " " + args[3] + " " + args[4] + " facing yaw " + yaw));
    }

    private void op(CommandSender sender, String[] args) {
        StandInPlayer player = args.length == 1 ? players.get(args[0].toLowerCase(Locale.ROOT)) : null;
        if (player == null) {
            sender.sendMessage(Component.text("Usage: op <online player>"));
            return;
        }
        player.setOp(true);
        sender.sendMessage(Component.text("Made " + player.getName() + " a server operator"));
    }

    private void runAs(CommandSender sender, String[] args) {
        StandInPlayer player = args.length >= 2 ? players.get(args[0].toLowerCase(Locale.ROOT)) : null;
        if (player == null) {
            sender.sendMessage(Component.text("Usage: as <online player> <command line>"));
            return;
        }
        dispatchCommand(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }

    /**
     * As a client asks: the words typed so far, the last one possibly empty.
     */
    private void tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = command(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + commandLine));
            return;
        }
        List<String> offered = command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        sender.sendMessage(Component.text("Tab completions: " + String.join(", ", offered)));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins.values()) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    /**
     * The state string of the block there, such as "minecraft:stone"; what the block command
     * prints.
     */
    public String blockState(String world, int x, int y, int z) {
        return worlds.get(world).blockData(x, y, z).getAsString();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /**
     * As in Paper, a delay below one tick still waits for the next tick.
     */
    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /**
     * The tick rate over the last ticks, from when each one started; capped at 20 as in Paper,
     * and 20 until two ticks have run.
     */
    @Override
    public double[] getTPS() {
        long measured = Math.min(currentTick, MEASURED_TICKS);
        double tps = 20.0;
        if (measured >= 2) {
            long newest = tickStarts[(int) (currentTick % MEASURED_TICKS)];
            long oldest = tickStarts[(int) ((currentTick - measured + 1) % MEASURED_TICKS)];
            tps = Math.min(20.0, (measured - 1) * 1.0e9 / Math.max(1L, newest - oldest));
        }
        return new double[] {tps, tps, tps};
    }

    @Override
    public double getAverageTickTime() {
        long measured = Math.min(currentTick, MEASURED_TICKS);
        return measured == 0 ? 0.0 : Arrays.stream(tickDurations).sum() / (double) measured / 1.0e6;
    }

    @Override
    public String getName() {
        return "StandInServer";
    }

    @Override
    public String getVersion() {
        return "stand-in for Paper 1.21";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }

    @Override
    public BlockData createBlockData(Material material) {
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        return StandInBlockData.of(material);
    }

    public synchronized void print(String line) {
        output.accept(line);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private File pluginsFolder() {
        return root.resolve("plugins").toFile();
    }

    private Path worldFile(String name) {
        return root.resolve("worlds").resolve(name + ".txt");
    }

    /**
     * Log lines print as "[LEVEL] [PluginName] message", the part of Paper's format that matters.
     */
    private Logger pluginLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    }

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
