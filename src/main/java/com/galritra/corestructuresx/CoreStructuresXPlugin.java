/*
 * Bukkit entry point that checks for the WorldEdit API and builds the plugin runtime: config,
 * schematic service, loaded packs, instance storage and generation manager. It then registers the
 * csx command, starts the generation schedulers and starts bStats metrics. The runtime objects
 * live in fields that loadRuntime overwrites and reloadRuntime snapshots. Schedulers are stopped
 * before any reload and restarted afterwards on whichever runtime survives.
 */
package com.galritra.corestructuresx;

import com.galritra.corestructuresx.command.CsxCommand;
import com.galritra.corestructuresx.config.ConfigLoadException;
import com.galritra.corestructuresx.config.ConfigLoader;
import com.galritra.corestructuresx.config.CoreConfig;
import com.galritra.corestructuresx.generation.GenerationManager;
import com.galritra.corestructuresx.generation.OperationResult;
import com.galritra.corestructuresx.pack.LoadedPacks;
import com.galritra.corestructuresx.pack.PackLoader;
import com.galritra.corestructuresx.schematic.SchematicService;
import com.galritra.corestructuresx.schematic.WorldEditSchematicService;
import com.galritra.corestructuresx.storage.InstanceStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class CoreStructuresXPlugin extends JavaPlugin {
    private static final int BSTATS_PROJECT_ID = 33074;

    private Metrics metrics;
    private CoreConfig coreConfig;
    private LoadedPacks loadedPacks;
    private GenerationManager generationManager;
    private SchematicService schematicService;

    @Override
    public void onEnable() {
        getLogger().info("Starting CoreStructuresX.");
        try {
            Files.createDirectories(getDataFolder().toPath());
            // With replace set to false, an existing config.yml on disk is kept, so user edits
            // survive restarts.
            saveResource("config.yml", false);
        } catch (IllegalArgumentException ignored) {
            // Bundled config.yml is missing; continue without copying it.
        } catch (IOException ex) {
            getLogger().severe("Failed to create CoreStructuresX data folder: " + ex.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Checked before loadRuntime because it constructs WorldEditSchematicService, which
        // depends on the WorldEdit API.
        if (!worldEditAvailable()) {
            getLogger().severe("WorldEdit/FAWE API not found. CoreStructuresX cannot load schematics.");
            getLogger().severe("Plugin disabled safely.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // On failure some fields may already hold new objects, but the plugin is disabled, so they
        // are never used.
        OperationResult result = loadRuntime();
        if (!result.success()) {
            getLogger().severe(result.message());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // getCommand returns null when csx is not declared in plugin.yml; the plugin then stays
        // enabled without a command.
        PluginCommand command = getCommand("csx");
        if (command != null) {
            CsxCommand executor = new CsxCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        generationManager.startSchedulers();
        getLogger().info("CoreStructuresX enabled. Packs loaded: "
                + loadedPacks.packs().size()
                + ", validation errors: "
                + loadedPacks.validationReport().errorCount()
                + ", warnings: "
                + loadedPacks.validationReport().warningCount()
                + ".");
        if (loadedPacks.packs().isEmpty()) {
            getLogger().info("No packs found. Add packs under plugins/CoreStructuresX/packs/ and run /csx reload.");
        }
        // Started last, so a metrics failure cannot block anything above.
        startMetrics();
    }

    @Override
    public void onDisable() {
        // onDisable also runs after an early disablePlugin in onEnable, when these fields may
        // still be null.
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
        if (generationManager != null) {
            generationManager.stopSchedulers();
        }
        getLogger().info("CoreStructuresX disabled safely.");
    }

    /**
     * loadRuntime assigns fields one by one, so a failure partway through leaves a mix of old and
     * new objects. For example, if PackLoader throws, coreConfig and schematicService are already
     * new while loadedPacks is old. All four are snapshotted here and restored together.
     */
    public OperationResult reloadRuntime() {
        CoreConfig previousConfig = coreConfig;
        LoadedPacks previousPacks = loadedPacks;
        GenerationManager previousGenerationManager = generationManager;
        SchematicService previousSchematicService = schematicService;

        // The old manager must not keep running while a replacement is built from fresh config.
        if (previousGenerationManager != null) {
            previousGenerationManager.stopSchedulers();
        }
        OperationResult result = loadRuntime();
        if (result.success()) {
            generationManager.startSchedulers();
        } else {
            coreConfig = previousConfig;
            loadedPacks = previousPacks;
            generationManager = previousGenerationManager;
            schematicService = previousSchematicService;
            // This is null only if no runtime had loaded before, in which case there is nothing to
            // restart.
            if (generationManager != null) {
                generationManager.startSchedulers();
            }
        }
        return result;
    }

    public CoreConfig coreConfig() {
        return coreConfig;
    }

    public LoadedPacks loadedPacks() {
        return loadedPacks;
    }

    public GenerationManager generationManager() {
        return generationManager;
    }

    /**
     * Construction order follows the dependencies: packs need the config and schematic service,
     * storage needs the config's instancesFolder, and the manager needs all of them. Only
     * IOException and ConfigLoadException become a failed result; other exceptions propagate to
     * the caller.
     */
    private OperationResult loadRuntime() {
        try {
            coreConfig = new ConfigLoader(getDataFolder().toPath()).load();
            schematicService = new WorldEditSchematicService();
            loadedPacks = new PackLoader(coreConfig, schematicService).load();
            InstanceStorage storage = new InstanceStorage(coreConfig.instancesFolder(), getLogger());
            generationManager = new GenerationManager(this, coreConfig, schematicService, storage, loadedPacks);
            return OperationResult.ok("CoreStructuresX runtime loaded.");
        } catch (IOException | ConfigLoadException ex) {
            return OperationResult.fail("Failed to load CoreStructuresX runtime: " + ex.getMessage());
        }
    }

    private boolean worldEditAvailable() {
        try {
            // Throws ClassNotFoundException when the API is not on the classpath. If it is
            // present, a WorldEdit or FastAsyncWorldEdit plugin is still required, unless the JVM
            // system property corestructuresx.allowWorldEditApiOnly is set to true.
            Class.forName("com.sk89q.worldedit.WorldEdit");
            return Bukkit.getPluginManager().getPlugin("WorldEdit") != null
                    || Bukkit.getPluginManager().getPlugin("FastAsyncWorldEdit") != null
                    || Boolean.getBoolean("corestructuresx.allowWorldEditApiOnly");
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    private void startMetrics() {
        try {
            // A RuntimeException from Metrics is only logged as a warning, so metrics trouble
            // never disables the plugin.
            metrics = new Metrics(this, BSTATS_PROJECT_ID);
        } catch (RuntimeException exception) {
            getLogger().log(Level.WARNING, "CoreStructuresX could not initialize Paper bStats metrics.", exception);
        }
    }
}
