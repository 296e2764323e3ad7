/*
 * Grows structures out of schematic modules in a Bukkit world. startStructure queues a weighted
 * start schematic. Each finished paste reaches onJobCompleted, which records the module and turns
 * its connector and command markers into records that later placements grow from. queueCandidate
 * gates every placement with height, radius, overlap, lookahead and replaceable-block checks
 * before it queues a paste job. Scheduler tasks paste jobs within a block budget, expand AUTOMATIC
 * instances while the stability governor reports stable, fire PLAYER_PROXIMITY triggers near
 * players and refresh action bars. Instances live in the instances map and are saved after most
 * changes; activeJobs holds only in-memory paste work.
 */
package com.galritra.corestructuresx.generation;

import com.galritra.corestructuresx.config.CoreConfig;
import com.galritra.corestructuresx.geometry.BlockPos;
import com.galritra.corestructuresx.geometry.BoundingBox;
import com.galritra.corestructuresx.geometry.CardinalDirection;
import com.galritra.corestructuresx.geometry.PlacementTransform;
import com.galritra.corestructuresx.geometry.Rotation;
import com.galritra.corestructuresx.model.AutoWaitState;
import com.galritra.corestructuresx.model.BoxRecord;
import com.galritra.corestructuresx.model.CommandRecord;
import com.galritra.corestructuresx.model.ConnectorRecord;
import com.galritra.corestructuresx.model.ConnectorState;
import com.galritra.corestructuresx.model.GeneratedModuleRecord;
import com.galritra.corestructuresx.model.GenerationMode;
import com.galritra.corestructuresx.model.InstanceState;
import com.galritra.corestructuresx.model.JobRecord;
import com.galritra.corestructuresx.model.JobStatus;
import com.galritra.corestructuresx.model.PositionRecord;
import com.galritra.corestructuresx.model.StructureInstance;
import com.galritra.corestructuresx.model.StructureOrigin;
import com.galritra.corestructuresx.model.TriggerRecord;
import com.galritra.corestructuresx.model.TriggerState;
import com.galritra.corestructuresx.pack.CommandEntry;
import com.galritra.corestructuresx.pack.CommandGroupDefinition;
import com.galritra.corestructuresx.pack.GroupDefinition;
import com.galritra.corestructuresx.pack.GroupEntry;
import com.galritra.corestructuresx.pack.LoadedPacks;
import com.galritra.corestructuresx.pack.StructurePack;
import com.galritra.corestructuresx.pack.StructureSettings;
import com.galritra.corestructuresx.schematic.MarkerParser;
import com.galritra.corestructuresx.schematic.MarkerType;
import com.galritra.corestructuresx.schematic.PasteBlock;
import com.galritra.corestructuresx.schematic.ScannedCommand;
import com.galritra.corestructuresx.schematic.ScannedConnector;
import com.galritra.corestructuresx.schematic.ScannedSchematic;
import com.galritra.corestructuresx.schematic.SchematicException;
import com.galritra.corestructuresx.schematic.SchematicService;
import com.galritra.corestructuresx.storage.InstanceStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class GenerationManager {

    /**
     * One shared MiniMessage instance parses the markup strings built by debugLine and
     * actionBarMessage.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * Only reported in the backtrack debug line. tryBacktrackBlockedConnector removes the single
     * module that owns the blocked connector and reopens that module's parent connector, without
     * walking further up the tree.
     */
    private static final int BACKTRACK_DEPTH = 1;

    /**
     * Matches {x}, {y} or {z} with an optional signed offset. Group 1 is the axis and group 2 the
     * offset, so "{y-3}" gives "y" and "-3". The offset needs its sign, so "{y3}" does not match
     * and stays in the command text.
     */
    private static final Pattern COORDINATE_PLACEHOLDER = Pattern.compile("\\{([xyz])([+-]\\d+)?}");

    private final Plugin plugin;
    private final CoreConfig config;
    private final SchematicService schematicService;
    private final InstanceStorage storage;
    private final StabilityGovernor stabilityGovernor;
    /**
     * Both helpers are created here rather than passed in, and each is reused for every placement
     * check and weighted ordering.
     */
    private final SpaceCheckService spaceCheckService = new SpaceCheckService();
    private final WeightedSelector weightedSelector = new WeightedSelector();
    private final Logger logger;
    /**
     * Holds every known instance by instance id, including completed, blocked and paused ones.
     * Nothing in this class removes an instance except a start that fails. LinkedHashMap keeps
     * load and creation order, and the tick loops follow that order.
     */
    private final Map<String, StructureInstance> instances = new LinkedHashMap<>();
    // Keyed by the job record itself: job, module and connector ids are numbered per instance,
    // so they repeat across the instances that this map serves together.
    private final Map<JobRecord, ActivePasteJob> activeJobs = new LinkedHashMap<>();
    /**
     * Holds the material pasted in place of each marker type, read once from config.
     * replacementsFor layers a group entry's own overrides on top without changing this map.
     */
    private final Map<MarkerType, Material> replacements;
    /**
     * Not final, so updateLoadedPacks can swap in a reload. Every tick and lookup reads the pack
     * again by id, so a reloaded pack applies from the next call. Jobs whose completion callback
     * already captured the old pack are the exception.
     */
    private LoadedPacks loadedPacks;

    private BukkitTask pasteTask;
    private BukkitTask autoTask;
    private BukkitTask proximityTask;
    private BukkitTask actionBarTask;
    /**
     * Counts proximity ticks for all instances together. Each instance is checked only on ticks
     * where this counter is a multiple of its pack's check interval.
     */
    private int proximityTicks;

    /**
     * Map.of rejects null values, so each marker replacement from config has to resolve to a
     * material or construction throws. Persisted instances are loaded into the map here.
     * activeJobs starts empty and is filled only by queueCandidate.
     */
    public GenerationManager(Plugin plugin, CoreConfig config, SchematicService schematicService, InstanceStorage storage, LoadedPacks loadedPacks) {
        this.plugin = plugin;
        this.config = config;
        this.schematicService = schematicService;
        this.storage = storage;
        this.loadedPacks = loadedPacks;
        this.stabilityGovernor = new StabilityGovernor(config.stability());
        this.logger = plugin.getLogger();
        this.replacements = Map.of(
                MarkerType.ORIGIN, config.replacementFor(CoreConfig.MarkerReplacement.ORIGIN),
                MarkerType.CONNECTOR, config.replacementFor(CoreConfig.MarkerReplacement.CONNECTOR),
                MarkerType.COMMAND, config.replacementFor(CoreConfig.MarkerReplacement.COMMAND)
        );
        instances.putAll(storage.loadAll());
    }

    /**
     * Paste, automatic and proximity tasks fire every tick from the next tick on, and action bars
     * fire every 20 ticks. runTaskTimer schedules them as synchronous tasks on the main server
     * thread. Each call creates new tasks and overwrites the stored handles.
     */
    public void startSchedulers() {
        pasteTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickPasteJobs, 1L, 1L);
        autoTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAutomatic, 1L, 1L);
        proximityTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickProximity, 1L, 1L);
        actionBarTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickActionBars, 20L, 20L);
    }

    /**
     * The null checks allow a call before startSchedulers. Tasks are cancelled before the final
     * save of every instance, so the saved state is the last one the ticks produced.
     */
    public void stopSchedulers() {
        if (pasteTask != null) pasteTask.cancel();
        if (autoTask != null) autoTask.cancel();
        if (proximityTask != null) proximityTask.cancel();
        if (actionBarTask != null) actionBarTask.cancel();
        storage.saveAll(instances.values());
    }

    public void updateLoadedPacks(LoadedPacks loadedPacks) {
        this.loadedPacks = loadedPacks;
    }

    /**
     * Returns an unmodifiable list, so callers can iterate while ticks add or change instances.
     * The StructureInstance objects in it are the same ones the manager mutates.
     */
    public Collection<StructureInstance> instances() {
        return List.copyOf(instances.values());
    }

    public Optional<StructureInstance> instance(String id) {
        return Optional.ofNullable(instances.get(id));
    }

    /**
     * Uses the pack's own generation mode and default proximity radius, with no debug output and
     * no action bar.
     */
    public OperationResult startStructure(String packId, String groupId, World world, BlockPos origin, CardinalDirection facing) {
        return startStructure(packId, groupId, world, origin, facing, null, null);
    }

    /**
     * A null mode or radius override falls back to the pack settings; debug and action bar stay
     * off.
     */
    public OperationResult startStructure(String packId, String groupId, World world, BlockPos origin, CardinalDirection facing, GenerationMode modeOverride, Integer proximityDefaultRadiusOverride) {
        return startStructure(packId, groupId, world, origin, facing, modeOverride, proximityDefaultRadiusOverride, false, false, null, null);
    }

    /**
     * Checks run in the order unknown pack, invalid pack, disabled pack, unknown group, and each
     * returns a failure before any instance exists. A null or blank groupId selects the pack's
     * start group. The instance goes into the map before any candidate is tried and is removed
     * again only if every candidate fails.
     */
    public OperationResult startStructure(String packId, String groupId, World world, BlockPos origin, CardinalDirection facing, GenerationMode modeOverride, Integer proximityDefaultRadiusOverride, boolean debug, boolean actionBar, String debugRecipientUuid, String debugRecipientName) {
        Optional<StructurePack> optionalPack = loadedPacks.pack(packId);
        if (optionalPack.isEmpty()) {
            return OperationResult.fail("Unknown pack \"" + packId + "\". Use /csx packs list.");
        }
        StructurePack pack = optionalPack.get();
        if (!pack.valid()) {
            return OperationResult.fail("Pack \"" + packId + "\" is invalid. Use /csx validate pack " + packId + ".");
        }
        if (!pack.settings().enabled()) {
            return OperationResult.fail("Pack \"" + packId + "\" is disabled.");
        }

        String selectedGroup = groupId == null || groupId.isBlank() ? pack.settings().startGroup() : groupId;
        GroupDefinition group = pack.groups().groups().get(selectedGroup);
        if (group == null) {
            return OperationResult.fail("Unknown group \"" + selectedGroup + "\" for pack \"" + packId + "\".");
        }

        StructureInstance instance = new StructureInstance();
        instance.instanceId = nextInstanceId(packId);
        instance.packId = packId;
        instance.world = world.getName();
        instance.state = InstanceState.CREATED;
        instance.mode = modeOverride == null ? pack.settings().generationMode() : modeOverride;
        instance.proximityDefaultRadiusOverride = proximityDefaultRadiusOverride;
        instance.debug = debug;
        instance.actionBar = actionBar;
        // The recipient is kept only when chat debug or the action bar is on, since only those
        // outputs are sent to it.
        instance.debugRecipientUuid = debug || actionBar ? debugRecipientUuid : null;
        instance.debugRecipientName = debug || actionBar ? debugRecipientName : null;
        instance.createdAt = System.currentTimeMillis();
        instance.origin = new StructureOrigin(origin.x(), origin.y(), origin.z(), facing);
        // The automatic wait starts with the pack's job delay, which tickAutomatic counts down
        // before the first connector is processed.
        instance.autoWaitState = new AutoWaitState(pack.settings().automatic().jobDelayTicks());
        instances.put(instance.instanceId, instance);

        // Candidates are tried in the order weightedOrder returns for a seed built from the
        // instance id and group id. The first candidate that queues a job ends the loop.
        List<GroupEntry> candidates = weightedSelector.weightedOrder(group.entries(), seed(instance.instanceId, selectedGroup));
        List<String> failures = new ArrayList<>();
        for (GroupEntry candidate : candidates) {
            // A null connector marks a start placement. queueCandidate then uses the origin as
            // given, without the pack's origin offset, skips lookahead and grants no parent
            // overlap exception.
            Optional<String> failure = queueCandidate(pack, instance, null, group.id(), candidate, origin, facing, false);
            if (failure.isEmpty()) {
                String message = "Started instance " + instance.instanceId + " from pack " + packId + " in " + instance.mode + " mode";
                if (instance.mode == GenerationMode.PLAYER_PROXIMITY) {
                    message += " with default radius " + proximityDefaultRadius(instance, pack);
                }
                if (instance.debug) {
                    message += " with debug chat logging";
                }
                if (instance.actionBar) {
                    message += " with actionbar status";
                }
                // The instance is still CREATED here; onJobCompleted moves it to an expanding
                // state once the start module has pasted.
                return OperationResult.ok(message + ".");
            }
            // Each rejection is kept as "schematic: reason", and all of them are joined with "; "
            // in the failure message, so the caller sees why every candidate was turned down.
            failures.add(candidate.schematic() + ": " + failure.get());
        }

        // Nothing was saved for this instance, since queueCandidate saves only after a job is
        // queued.
        instances.remove(instance.instanceId);
        return OperationResult.fail("No valid start schematic for group \"" + selectedGroup + "\": " + String.join("; ", failures));
    }

    /**
     * Only QUEUED and RUNNING jobs become PAUSED, and they stay in activeJobs. tickAutomatic and
     * tickProximity skip PAUSED instances, so no new connector is processed until resume.
     */
    public OperationResult pause(String id) {
        StructureInstance instance = instances.get(id);
        if (instance == null) return OperationResult.fail("Unknown instance \"" + id + "\".");
        instance.state = InstanceState.PAUSED;
        for (JobRecord job : instance.jobs) {
            if (job.status == JobStatus.QUEUED || job.status == JobStatus.RUNNING) {
                job.status = JobStatus.PAUSED;
            }
        }
        save(instance);
        return OperationResult.ok("Instance " + id + " paused.");
    }

    /**
     * Resume needs the pack to be loaded and valid. PAUSED jobs come back as RUNNING rather than
     * QUEUED, so tickPasteJobs prints no second "Starting" line for them. Jobs that stop marked
     * FAILED are not restarted.
     */
    public OperationResult resume(String id) {
        StructureInstance instance = instances.get(id);
        if (instance == null) return OperationResult.fail("Unknown instance \"" + id + "\".");
        StructurePack pack = loadedPacks.pack(instance.packId).orElse(null);
        if (pack == null || !pack.valid()) return OperationResult.fail("Cannot resume: pack is missing or invalid.");
        for (JobRecord job : instance.jobs) {
            if (job.status == JobStatus.PAUSED) {
                job.status = JobStatus.RUNNING;
            }
        }
        // Any earlier state, CLOSING or COMPLETED included, becomes an expanding state. The tick
        // loops enter CLOSING again through shouldEnterClosing when the limits still hold.
        instance.state = instance.mode == GenerationMode.AUTOMATIC ? InstanceState.AUTO_EXPANDING : InstanceState.EXPANDING;
        // An instance loaded from storage may lack a wait state, so one is created with the pack's
        // current delay.
        if (instance.autoWaitState == null) {
            instance.autoWaitState = new AutoWaitState(pack.settings().automatic().jobDelayTicks());
        }
        save(instance);
        return OperationResult.ok("Instance " + id + " resumed.");
    }

    /**
     * Jobs in QUEUED, RUNNING or PAUSED are failed with a fixed reason and dropped from
     * activeJobs, so tickPasteJobs pastes no further blocks for them. COMPLETED and already FAILED
     * jobs are left as they are. PAUSED keeps both expansion ticks from touching the instance.
     */
    public OperationResult stop(String id) {
        StructureInstance instance = instances.get(id);
        if (instance == null) return OperationResult.fail("Unknown instance \"" + id + "\".");
        instance.state = InstanceState.PAUSED;
        for (JobRecord job : instance.jobs) {
            if (job.status == JobStatus.QUEUED || job.status == JobStatus.RUNNING || job.status == JobStatus.PAUSED) {
                job.status = JobStatus.FAILED;
                job.failureReason = "Stopped by admin.";
                activeJobs.remove(job);
            }
        }
        save(instance);
        return OperationResult.ok("Instance " + id + " stopped. Generated world content was not deleted.");
    }

    /**
     * Pastes one tick for every live job. The block budget falls back to the global setting when
     * the instance or its pack is gone. A thrown exception fails the job, blocks the instance and
     * blocks the source connector. Finished jobs are removed after the loop so activeJobs is not
     * modified while it is iterated.
     */
    private void tickPasteJobs() {
        List<JobRecord> finished = new ArrayList<>();
        for (ActivePasteJob job : activeJobs.values()) {
            StructureInstance instance = instances.get(job.record().instanceId);
            StructurePack pack = instance == null ? null : loadedPacks.pack(instance.packId).orElse(null);
            // Each job gets the whole budget, so the limit is per job and not per tick. Three jobs
            // with a budget of 500 may place up to 1,500 blocks in one tick.
            int budget = pack == null ? config.maxBlocksPerTick() : pack.settings().pastePerformance().maxBlocksPerTick();
            try {
                // Printed on any tick that begins with the job still QUEUED.
                if (instance != null && job.record().status == JobStatus.QUEUED) {
                    debug(instance, "Starting " + job.record().jobId + " " + job.record().schematic
                            + " blocks=" + job.record().totalBlockCount
                            + " origin=" + format(job.record().pasteOrigin));
                }

                // Placement happens in ActivePasteJob.tick. The completion callback it was built
                // with in queueCandidate is how a finished job reaches onJobCompleted.
                job.tick(budget);

                if (instance != null && job.record().status == JobStatus.RUNNING) {
                    // A positive value is a newly reached progress percentage to log; zero or less
                    // means there is no new milestone this tick.
                    int progress = job.nextProgressMilestone();
                    if (progress > 0) {
                        debug(instance, job.record().jobId + " " + job.record().schematic
                                + " paste " + progress + "% "
                                + job.record().placedBlockCount + "/" + job.record().totalBlockCount + " blocks");
                    }
                }
            } catch (RuntimeException ex) {
                // Blocks already pasted stay in the world; only the records change. The job is
                // dropped from activeJobs at the end of this tick.
                job.record().status = JobStatus.FAILED;
                job.record().failureReason = ex.getMessage();
                if (instance != null) {
                    debug(instance, "Failed " + job.record().jobId + " " + job.record().schematic + ": " + ex.getMessage());
                    instance.state = InstanceState.BLOCKED;
                    instance.blockedReason = "Paste job " + job.record().jobId + " failed: " + ex.getMessage();
                    // Start jobs have no connector, so for them only the instance is blocked.
                    if (job.record().connectorId != null) {
                        instance.connector(job.record().connectorId).ifPresent(connector -> {
                            connector.state = ConnectorState.BLOCKED;
                            connector.blockedReason = "Paste job " + job.record().jobId + " failed: " + ex.getMessage();
                        });
                    }
                    save(instance);
                }
            }
            // Checked after both the normal path and the catch, so completed and failed jobs are
            // both collected.
            if (job.record().status == JobStatus.COMPLETED || job.record().status == JobStatus.FAILED) {
                if (instance != null && job.record().status == JobStatus.COMPLETED) {
                    debug(instance, "Completed " + job.record().jobId + " " + job.record().schematic
                            + " pasted " + job.record().placedBlockCount + "/" + job.record().totalBlockCount + " blocks");
                }
                finished.add(job.record());
            }
        }
        finished.forEach(activeJobs::remove);
    }

    private void tickAutomatic() {
        // The governor is advanced once per server tick, before any instance reads stable(), so
        // all instances see the same verdict within a tick.
        stabilityGovernor.tick();
        for (StructureInstance instance : new ArrayList<>(instances.values())) {
            if (instance.mode != GenerationMode.AUTOMATIC) continue;
            // Only AUTO_EXPANDING and CLOSING instances expand. CREATED waits for its start
            // module, and PAUSED, BLOCKED and COMPLETED instances are left alone.
            if (instance.state != InstanceState.AUTO_EXPANDING && instance.state != InstanceState.CLOSING) continue;
            StructurePack pack = loadedPacks.pack(instance.packId).orElse(null);
            if (pack == null || !pack.valid()) continue;
            // With no free job slot the instance is skipped before the countdown, so the delay
            // does not run down while its jobs are full.
            if (activeJobSlots(instance, pack) <= 0) continue;
            // Nothing in this loop leaves CLOSING once it is entered. From then on, connectors are
            // filled from closing groups only.
            if (shouldEnterClosing(instance, pack) && instance.state != InstanceState.CLOSING) {
                instance.state = InstanceState.CLOSING;
                debug(instance, "Entering closing: modules=" + instance.generatedModules.size()
                        + " openConnectors=" + instance.openConnectors().size());
                save(instance);
            }
            // While the server is unstable, the wait restarts from the full job delay on every
            // tick.
            if (!stabilityGovernor.stable()) {
                if (instance.autoWaitState == null) {
                    instance.autoWaitState = new AutoWaitState(pack.settings().automatic().jobDelayTicks());
                }
                instance.autoWaitState.reset(pack.settings().automatic().jobDelayTicks());
                continue;
            }

            if (instance.autoWaitState == null) {
                instance.autoWaitState = new AutoWaitState(pack.settings().automatic().jobDelayTicks());
            }

            // A tick that finds the countdown not yet started only starts it and saves; counting
            // down begins on the next tick.
            if (!instance.autoWaitState.countdownStarted) {
                instance.autoWaitState.countdownStarted = true;
                instance.autoWaitState.phase = "JOB_DELAY";
                save(instance);
                continue;
            }

            // With 20 ticks remaining, the next 20 stable ticks count down to zero and the tick
            // after that processes a connector.
            if (instance.autoWaitState.remainingDelayTicks > 0) {
                instance.autoWaitState.remainingDelayTicks--;
                continue;
            }

            // Takes the connector nearestOpenConnector chooses. When none is open, the instance
            // may be complete or blocked, and completeIfPossible decides which.
            Optional<ConnectorRecord> connector = instance.nearestOpenConnector();
            if (connector.isEmpty()) {
                completeIfPossible(instance);
                continue;
            }

            // The closing flag comes from the current state, so a CLOSING instance fills
            // connectors from closing groups. The wait is reset after every attempt, whether a job
            // was queued, the connector was blocked or a backtrack happened.
            processConnector(pack, instance, connector.get(), instance.state == InstanceState.CLOSING);
            instance.autoWaitState.reset(pack.settings().automatic().jobDelayTicks());
        }
    }

    private void tickProximity() {
        // Advanced once per tick before any instance is checked. With a check interval of 20, an
        // instance is examined on counter values 20, 40, 60 and so on. The interval is used as a
        // modulus, so it must not be zero.
        proximityTicks++;
        for (StructureInstance instance : new ArrayList<>(instances.values())) {
            if (instance.mode != GenerationMode.PLAYER_PROXIMITY) continue;
            // COMPLETED instances still run, so their command triggers can fire after expansion
            // has finished.
            if (instance.state != InstanceState.EXPANDING && instance.state != InstanceState.CLOSING && instance.state != InstanceState.COMPLETED) continue;
            StructurePack pack = loadedPacks.pack(instance.packId).orElse(null);
            if (pack == null || !pack.valid()) continue;
            if (proximityTicks % pack.settings().proximity().checkIntervalTicks() != 0) continue;
            // A COMPLETED instance is not moved to CLOSING here, even when its module count is at
            // the limit.
            if (instance.state != InstanceState.COMPLETED && shouldEnterClosing(instance, pack) && instance.state != InstanceState.CLOSING) {
                instance.state = InstanceState.CLOSING;
                debug(instance, "Entering closing: modules=" + instance.generatedModules.size()
                        + " openConnectors=" + instance.openConnectors().size());
                save(instance);
            }
            // Triggers wait unchanged while the instance's world is not loaded.
            World world = Bukkit.getWorld(instance.world);
            if (world == null) continue;

            boolean changed = false;
            // Free slots are computed once per check and decremented only when a processed
            // connector actually added an active job, so one check starts at most that many new
            // jobs.
            int slots = activeJobSlots(instance, pack);
            // A copy, since a backtrack in processConnector removes and reactivates triggers.
            for (TriggerRecord trigger : new ArrayList<>(instance.triggers)) {
                if (trigger.state != TriggerState.ACTIVE) continue;

                // Command triggers are handled before the completion and slot checks, so they fire
                // even with no free job slots and after the instance is complete.
                if (isCommandTrigger(trigger)) {
                    changed |= processCommandTrigger(instance, pack, world, trigger);
                    continue;
                }

                // Once the instance is complete, connector triggers are expired instead of
                // processed.
                if (instance.state == InstanceState.COMPLETED) {
                    trigger.state = TriggerState.EXPIRED;
                    changed = true;
                    continue;
                }

                // Without a free slot the trigger stays ACTIVE and is looked at again on a later
                // check.
                if (slots <= 0) continue;

                Optional<ConnectorRecord> connector = instance.connector(trigger.connectorId);
                // A connector that was removed or is no longer OPEN has nothing left to fill, so
                // its trigger is expired.
                if (connector.isEmpty() || connector.get().state != ConnectorState.OPEN) {
                    trigger.state = TriggerState.EXPIRED;
                    changed = true;
                    continue;
                }

                if (!hasNearbyPlayer(world, trigger)) continue;
                // Expired before processing so the same trigger does not fire twice. If a
                // backtrack reopens a parent connector, reactivateTriggerForConnector turns that
                // connector's trigger back on.
                trigger.state = TriggerState.EXPIRED;
                long beforeJobs = instance.activeJobCount();
                processConnector(pack, instance, connector.get(), instance.state == InstanceState.CLOSING);
                // Comparing job counts tells a queued job apart from a blocked connector or a
                // backtrack, neither of which adds a job.
                if (instance.activeJobCount() > beforeJobs) {
                    slots--;
                }
                // Once the slots are used up, the triggers left in the copy wait for the next
                // check, command triggers included.
                if (slots <= 0) break;
            }

            // Only trigger expiry needs saving here; processConnector and the methods it calls
            // save on their own.
            if (changed) {
                save(instance);
            }
        }
    }

    /**
     * Returns whether the trigger changed and the instance needs saving. A command that is gone or
     * has already run expires its trigger at once. Otherwise the trigger waits until a player is
     * within its radius; then it expires and the command runs.
     */
    private boolean processCommandTrigger(StructureInstance instance, StructurePack pack, World world, TriggerRecord trigger) {
        Optional<CommandRecord> optionalCommand = instance.command(trigger.commandId);
        if (optionalCommand.isEmpty() || optionalCommand.get().executed) {
            trigger.state = TriggerState.EXPIRED;
            return true;
        }
        if (!hasNearbyPlayer(world, trigger)) return false;

        CommandRecord command = optionalCommand.get();
        trigger.state = TriggerState.EXPIRED;
        int executed = executeCommandRecord(instance, pack, command);
        debug(instance, "Triggered COMMAND " + command.commandId
                + " group=" + command.group
                + " marker=" + format(command.worldPosition)
                + " commands=" + executed);
        // Returns true even when no command ran, because the trigger was expired and that change
        // must be saved.
        return true;
    }

    /**
     * Runs every 20 ticks. Only instances with the action bar on and in a live state send one, so
     * the bar stops updating once an instance completes or blocks.
     */
    private void tickActionBars() {
        for (StructureInstance instance : instances.values()) {
            if (!instance.actionBar || !isLiveActionBarState(instance.state)) continue;
            sendActionBar(instance);
        }
    }

    /**
     * Compares squared block distances, so no square root is taken, and the radius is widened to
     * long before squaring. A radius of 16 gives 256, and a player 10 blocks away on x and 12 on z
     * at the same height is at 244, which counts as near. Only players in the given world are
     * checked.
     */
    private boolean hasNearbyPlayer(World world, TriggerRecord trigger) {
        long radiusSquared = (long) trigger.radius * trigger.radius;
        BlockPos triggerPos = trigger.worldPosition.toBlockPos();
        for (Player player : world.getPlayers()) {
            BlockPos playerPos = new BlockPos(player.getLocation().getBlockX(), player.getLocation().getBlockY(), player.getLocation().getBlockZ());
            if (triggerPos.squaredDistance(playerPos) <= radiusSquared) return true;
        }
        return false;
    }

    /**
     * With at most 2 active jobs per instance and 3 active, the result is clamped to 0 rather than
     * -1.
     */
    private int activeJobSlots(StructureInstance instance, StructurePack pack) {
        return Math.max(0, pack.settings().pastePerformance().maxActiveJobsPerInstance() - (int) instance.activeJobCount());
    }

    /**
     * Only OPEN connectors are processed. The connector is marked PROCESSING and saved before any
     * candidate is tried. It stays PROCESSING while its job is queued or pasting, until
     * onJobCompleted marks it USED or CLOSED. It leaves that state at once when it is blocked or
     * removed by a backtrack.
     */
    private void processConnector(StructurePack pack, StructureInstance instance, ConnectorRecord connector, boolean closing) {
        if (connector.state != ConnectorState.OPEN) return;
        connector.state = ConnectorState.PROCESSING;
        save(instance);

        // Closing uses the primary group's closing groups only; otherwise the primary group comes
        // first and its fallback groups follow in declared order.
        List<GroupDefinition> groups = connectorGroups(pack, connector.group, closing);
        // An empty list means the primary group is unknown or, when closing, none of its closing
        // groups exist. A backtrack is tried before the connector is blocked.
        if (groups.isEmpty()) {
            String reason = closing ? "group has no closing groups." : "connector group is missing.";
            if (tryBacktrackBlockedConnector(pack, instance, connector, reason)) {
                return;
            }
            blockConnector(instance, connector, reason);
            return;
        }

        debug(instance, "Processing " + connector.connectorId
                + " group=" + connector.group
                + " target=" + connector.targetDirection
                + " closing=" + closing
                + " pos=" + format(connector.worldPosition));

        List<String> failures = new ArrayList<>();
        for (GroupDefinition group : groups) {
            // The seed salt joins the connector id and group id, so each connector and group pair
            // gets its own repeatable order. Group order comes before weight: every candidate of
            // the primary group is tried before any fallback candidate.
            for (GroupEntry candidate : weightedSelector.weightedOrder(group.entries(), seed(instance.instanceId, connector.connectorId + group.id()))) {
                // Candidates remembered on this connector by an earlier backtrack are skipped, so
                // a retry does not rebuild the module that was just rolled back.
                if (isRejectedCandidate(connector, group.id(), candidate.schematic())) {
                    failures.add(candidate.schematic() + ": skipped after previous backtrack retry.");
                    continue;
                }
                // The connector's world position is the target origin and its target direction the
                // facing. queueCandidate applies the origin offset and rotation for this
                // placement.
                Optional<String> failure = queueCandidate(pack, instance, connector, group.id(), candidate, connector.worldPosition.toBlockPos(), connector.targetDirection, closing);
                if (failure.isEmpty()) {
                    return;
                }
                failures.add(candidate.schematic() + ": " + failure.get());
            }
        }
        // The joined reasons of all candidates become the blocked reason, or the reason logged by
        // a backtrack.
        String reason = String.join("; ", failures);
        if (tryBacktrackBlockedConnector(pack, instance, connector, reason)) {
            return;
        }
        blockConnector(instance, connector, reason);
    }

    /**
     * Returns an empty Optional when a job was queued and the first rejection reason otherwise.
     * Checks run in the order schematic, world, height, radius, pending-job overlap, module
     * overlap, lookahead, block list, replaceable blocks. The instance is not changed or saved
     * until every check has passed, so the job and module counters advance only for queued jobs.
     */
    private Optional<String> queueCandidate(StructurePack pack, StructureInstance instance, ConnectorRecord connector, String groupId, GroupEntry candidateEntry, BlockPos targetOrigin, CardinalDirection targetFacing, boolean closing) {
        String schematicName = candidateEntry.schematic();
        ScannedSchematic schematic = pack.schematic(schematicName).orElse(null);
        if (schematic == null) return Optional.of("schematic is not scanned or invalid.");

        // The rotation turns the pack's native facing onto the target facing, so every module is
        // pasted relative to the same authored direction.
        Rotation rotation = targetFacing.rotationFrom(pack.settings().nativeFacing());
        // Start placements use the origin as given. Connector placements first apply the group
        // entry's origin offset, or the pack's offset when the entry has none.
        BlockPos targetPlacementOrigin = connector == null ? targetOrigin : placementOffset(pack, candidateEntry).apply(targetOrigin, targetFacing);
        // alignOrigin places the schematic so that its origin marker lands on
        // targetPlacementOrigin after rotation, and the bounding box is taken from the result.
        PlacementTransform transform = PlacementTransform.alignOrigin(
                targetPlacementOrigin,
                schematic.originLocalPosition(),
                schematic.dimensions(),
                rotation
        );
        BoundingBox box = transform.boundingBox();
        World world = Bukkit.getWorld(instance.world);
        if (world == null) return Optional.of("world \"" + instance.world + "\" is not loaded.");

        Optional<String> worldBounds = checkWorldBounds(world, box);
        if (worldBounds.isPresent()) return worldBounds;

        if (exceedsRadius(instance, pack, box)) return Optional.of("candidate exceeds max-radius.");

        int overlapPadding = pack.settings().spaceCheck().overlap().padding();
        // Overlap with jobs that are queued but not yet pasted rejects the candidate outright; no
        // parent exception or double-pass check applies to it.
        Optional<String> pendingOverlap = spaceCheckService.findPendingJobOverlap(instance, box, overlapPadding);
        if (pendingOverlap.isPresent()) return pendingOverlap;

        List<PasteBlock> blocks = null;
        // Holds the parent module id when this entry may overlap its parent, and findModuleOverlap
        // is given that id to ignore. It is null otherwise.
        String ignoredParentModuleId = parentModuleOverlapException(connector, candidateEntry);
        Optional<String> moduleOverlap = spaceCheckService.findModuleOverlap(instance, box, overlapPadding, ignoredParentModuleId);
        // A module overlap is not final on its own. The block list is built, and when the pack
        // enables double-pass checking, the overlap is allowed if every target block is still
        // replaceable. The list is kept in blocks, so the later step does not build it again.
        if (moduleOverlap.isPresent()) {
            BuildBlocksResult result = buildCandidateBlocks(pack, candidateEntry, schematic, transform);
            if (result.failure() != null) return Optional.of(result.failure());
            blocks = result.blocks();
            Optional<String> doublePassFailure = checkDoublePassBlockCheck(pack, world, blocks, moduleOverlap.get());
            if (doublePassFailure.isPresent()) return doublePassFailure;
        }

        // Lookahead runs only after the overlap checks and uses the real candidate box.
        Optional<String> lookaheadFailure = checkLookahead(pack, instance, connector, schematic, transform, box, world, closing);
        if (lookaheadFailure.isPresent()) return lookaheadFailure;

        // The list is built here only when no module overlap forced an earlier build.
        if (blocks == null) {
            BuildBlocksResult result = buildCandidateBlocks(pack, candidateEntry, schematic, transform);
            if (result.failure() != null) return Optional.of(result.failure());
            blocks = result.blocks();
        }

        // With block checking on, every target position must hold a replaceable block now; a
        // candidate that passed the double-pass check is checked again here.
        Optional<String> blockCheckFailure = checkReplaceableBlocks(pack, instance.world, blocks);
        if (blockCheckFailure.isPresent()) return blockCheckFailure;

        JobRecord job = new JobRecord();
        // Zero-padded to four digits, so job number 7 becomes "job_0007". Numbers above 9999 grow
        // to five digits.
        job.jobId = "job_" + String.format("%04d", instance.nextJobNumber());
        job.instanceId = instance.instanceId;
        job.connectorId = connector == null ? null : connector.connectorId;
        job.moduleInstanceId = "module_" + String.format("%04d", instance.nextModuleNumber());
        job.group = groupId;
        job.schematic = schematicName;
        // The paste origin is the transform's minimum corner, which onJobCompleted and
        // backtracking later feed back into a PlacementTransform.
        job.pasteOrigin = PositionRecord.from(transform.pasteMin());
        job.rotation = rotation;
        job.boundingBox = BoxRecord.from(box);
        job.totalBlockCount = blocks.size();
        job.placedBlockCount = 0;
        job.status = JobStatus.QUEUED;
        instance.jobs.add(job);
        // The callback captures pack and closing as they are now. A job that finishes after a pack
        // reload, or after the instance entered CLOSING, still completes with these values.
        activeJobs.put(job, new ActivePasteJob(world, job, blocks, completed -> onJobCompleted(pack, instance, completed, closing)));
        debug(instance, "Queued " + job.jobId
                + " " + job.moduleInstanceId
                + " schematic=" + job.schematic
                + " group=" + job.group
                + " connector=" + (job.connectorId == null ? "START" : job.connectorId)
                + " rotation=" + job.rotation
                + " blocks=" + job.totalBlockCount
                + " box=" + format(job.boundingBox));
        // Saved after queueing so the new counters and the job record persist.
        save(instance);
        return Optional.empty();
    }

    /**
     * Only connector placements can claim the exception; a start placement has no parent module.
     */
    private static String parentModuleOverlapException(ConnectorRecord connector, GroupEntry entry) {
        return connector != null && entry.allowOverlapWithParent() ? connector.moduleInstanceId : null;
    }

    /**
     * Lookahead is skipped when it is disabled, when its depth is below 1, while closing, for
     * start placements and for endpoint candidates.
     */
    private Optional<String> checkLookahead(StructurePack pack, StructureInstance instance, ConnectorRecord sourceConnector, ScannedSchematic candidate, PlacementTransform transform, BoundingBox candidateBox, World world, boolean closing) {
        StructureSettings.LookaheadSettings lookahead = pack.settings().lookahead();
        if (!lookahead.enabled() || lookahead.depth() < 1 || closing || sourceConnector == null || candidate.endpoint()) {
            return Optional.empty();
        }
        // The candidate's own box is the first virtual box, so simulated children must not overlap
        // it either.
        List<VirtualBox> virtualBoxes = List.of(new VirtualBox("candidate " + candidate.fileName(), candidateBox));
        Optional<String> failure = connectorsSatisfyLookahead(pack, instance, candidate, transform, virtualBoxes, world, lookahead.depth());
        return failure.map(reason -> "lookahead rejected " + candidate.fileName() + ": " + reason);
    }

    /**
     * Checks each connector of a placed or simulated schematic for at least one child that could
     * fit. Policy "ANY_CONNECTOR", in any letter case, needs one resolvable connector. Any other
     * value requires all of them and returns at the first failure. A schematic without connectors,
     * or a depth below 1, passes.
     */
    private Optional<String> connectorsSatisfyLookahead(StructurePack pack, StructureInstance instance, ScannedSchematic schematic, PlacementTransform transform, List<VirtualBox> virtualBoxes, World world, int remainingDepth) {
        if (schematic.connectors().isEmpty() || remainingDepth < 1) return Optional.empty();

        boolean requireAll = !"ANY_CONNECTOR".equalsIgnoreCase(pack.settings().lookahead().connectorPolicy());
        int resolvable = 0;
        List<String> failures = new ArrayList<>();
        for (ScannedConnector connector : schematic.connectors()) {
            BlockPos worldPosition = transform.transformLocal(connector.localPosition());
            // The sign facing is rotated with the schematic and the target direction is its
            // opposite, matching how registerConnectors records real connectors.
            CardinalDirection signFacing = rotateDirection(connector.signFacing(), transform.rotation());
            CardinalDirection targetDirection = signFacing.opposite();
            Optional<String> failure = virtualConnectorHasCandidate(pack, instance, connector.groupId(), worldPosition, targetDirection, virtualBoxes, world, remainingDepth);
            if (failure.isEmpty()) {
                resolvable++;
            } else {
                failures.add(connector.localPosition().compact() + " group=" + connector.groupId() + " target=" + targetDirection + ": " + failure.get());
                if (requireAll) {
                    return Optional.of("connector cannot be resolved at depth " + remainingDepth + " (" + compact(failure.get()) + ")");
                }
            }
        }
        // Under ANY_CONNECTOR, the reasons of every failed connector are joined and shortened by
        // compact.
        if (!requireAll && resolvable == 0) {
            return Optional.of("no connector can be resolved at depth " + remainingDepth + " (" + compact(String.join("; ", failures)) + ")");
        }
        return Optional.empty();
    }

    /**
     * Returns empty as soon as one entry fits. Entries are tried in declared order, not weighted,
     * and rejected candidates are not consulted. At depth 2, a child must fit beside the
     * candidate. That child's own connectors must then each have a grandchild that fits beside
     * both; under ANY_CONNECTOR, only one of them must.
     */
    private Optional<String> virtualConnectorHasCandidate(StructurePack pack, StructureInstance instance, String groupId, BlockPos connectorWorldPosition, CardinalDirection targetDirection, List<VirtualBox> virtualBoxes, World world, int remainingDepth) {
        List<GroupDefinition> groups = connectorGroups(pack, groupId, false);
        if (groups.isEmpty()) return Optional.of("group has no candidates.");

        List<String> failures = new ArrayList<>();
        for (GroupDefinition group : groups) {
            for (GroupEntry entry : group.entries()) {
                ScannedSchematic candidate = pack.schematic(entry.schematic()).orElse(null);
                if (candidate == null) {
                    failures.add(entry.schematic() + ": schematic is not scanned or invalid.");
                    continue;
                }
                // Uses the same rotation and offset that queueCandidate uses for a connector
                // placement, so the simulated box matches what a real placement would produce.
                Rotation rotation = targetDirection.rotationFrom(pack.settings().nativeFacing());
                BlockPos targetPlacementOrigin = placementOffset(pack, entry).apply(connectorWorldPosition, targetDirection);
                PlacementTransform childTransform = PlacementTransform.alignOrigin(targetPlacementOrigin, candidate.originLocalPosition(), candidate.dimensions(), rotation);
                BoundingBox childBox = childTransform.boundingBox();
                // The simulation checks boxes only: no blocks are built and no replaceable-block
                // or double-pass check runs.
                Optional<String> placementFailure = simulatedPlacementFailure(pack, instance, childBox, virtualBoxes, world);
                if (placementFailure.isPresent()) {
                    failures.add(entry.schematic() + ": " + placementFailure.get());
                    continue;
                }
                // Endpoint children and depth 1 stop the recursion. Otherwise the child's box is
                // added to a new list, so sibling branches do not see each other's simulated
                // boxes.
                if (remainingDepth > 1 && !candidate.endpoint()) {
                    List<VirtualBox> nextVirtualBoxes = new ArrayList<>(virtualBoxes);
                    nextVirtualBoxes.add(new VirtualBox("lookahead " + entry.schematic(), childBox));
                    Optional<String> nextFailure = connectorsSatisfyLookahead(pack, instance, candidate, childTransform, nextVirtualBoxes, world, remainingDepth - 1);
                    if (nextFailure.isPresent()) {
                        failures.add(entry.schematic() + ": " + nextFailure.get());
                        continue;
                    }
                }
                return Optional.empty();
            }
        }
        // An existing group with no entries yields "no candidates were available."
        return Optional.of(failures.isEmpty() ? "no candidates were available." : compact(String.join("; ", failures)));
    }

    /**
     * Fails on build height, on max radius, on overlap with the instance's recorded boxes through
     * findOverlap, or on intersection of the padded box with any simulated box.
     */
    private Optional<String> simulatedPlacementFailure(StructurePack pack, StructureInstance instance, BoundingBox box, List<VirtualBox> virtualBoxes, World world) {
        Optional<String> worldBounds = checkWorldBounds(world, box);
        if (worldBounds.isPresent()) return worldBounds;
        if (exceedsRadius(instance, pack, box)) return Optional.of("candidate exceeds max-radius.");

        Optional<String> overlap = spaceCheckService.findOverlap(instance, box, pack.settings().spaceCheck().overlap().padding());
        if (overlap.isPresent()) return overlap;

        // Only the candidate box is padded before the intersection test; the simulated boxes are
        // used as they are.
        BoundingBox paddedBox = box.expand(pack.settings().spaceCheck().overlap().padding());
        for (VirtualBox virtualBox : virtualBoxes) {
            if (paddedBox.intersects(virtualBox.box())) {
                return Optional.of("bounding box overlaps " + virtualBox.label());
            }
        }
        return Optional.empty();
    }

    /**
     * Returns either a non-empty block list or a failure text, and a SchematicException becomes
     * its message. A fresh MarkerParser with the configured header settings is built for each
     * call.
     */
    private BuildBlocksResult buildCandidateBlocks(StructurePack pack, GroupEntry entry, ScannedSchematic schematic, PlacementTransform transform) {
        List<PasteBlock> blocks;
        try {
            blocks = schematicService.buildPasteBlocks(
                    schematic.file(),
                    transform,
                    new MarkerParser(config.markerHeader(), config.caseInsensitiveHeader()),
                    replacementsFor(entry)
            );
        } catch (SchematicException ex) {
            return new BuildBlocksResult(List.of(), ex.getMessage());
        }

        // Air is dropped unless the pack pastes air, so existing blocks stay where the schematic
        // has air.
        if (!pack.settings().pastePerformance().pasteAir()) {
            blocks = blocks.stream().filter(block -> !block.blockData().getMaterial().isAir()).toList();
        }
        blocks = applyPostPasteReplacements(pack, blocks);
        // An empty list fails the candidate instead of queueing a job with zero blocks.
        if (blocks.isEmpty()) {
            return new BuildBlocksResult(List.of(), "schematic produced no pasteable blocks after marker replacement, paste-air filtering, and post-paste replacements.");
        }
        return new BuildBlocksResult(blocks, null);
    }

    /**
     * Maps each block's material through the pack's post-paste table. A replaced block gets the
     * new material's default block data, so any state the original carried is dropped.
     */
    private List<PasteBlock> applyPostPasteReplacements(StructurePack pack, List<PasteBlock> blocks) {
        Map<Material, Material> replacements = pack.settings().spaceCheck().postPasteReplacements();
        if (replacements.isEmpty()) return blocks;

        return blocks.stream()
                .map(block -> {
                    Material replacement = replacements.get(block.blockData().getMaterial());
                    return replacement == null ? block : new PasteBlock(block.worldPosition(), replacement.createBlockData());
                })
                .toList();
    }

    /**
     * The overlap reason is returned as a failure unless double-pass checking is on, block
     * checking is on and every target block is replaceable. An empty result means the overlap is
     * accepted.
     */
    private Optional<String> checkDoublePassBlockCheck(StructurePack pack, World world, List<PasteBlock> blocks, String overlapReason) {
        StructureSettings.Overlap overlap = pack.settings().spaceCheck().overlap();
        StructureSettings.BlockCheck blockCheck = pack.settings().spaceCheck().blockCheck();
        if (!overlap.doublePassBlockCheck()) return Optional.of(overlapReason);
        if (!blockCheck.enabled()) {
            return Optional.of(overlapReason + "; double-pass-block-check is enabled but block-check is disabled.");
        }

        Optional<String> failure = checkReplaceableBlocks(pack, world, blocks);
        return failure.map(reason -> overlapReason + "; double-pass block-check failed: " + reason);
    }

    /**
     * Looks up the world by name so callers holding only instance.world can use the check; an
     * unloaded world fails the candidate.
     */
    private Optional<String> checkReplaceableBlocks(StructurePack pack, String worldName, List<PasteBlock> blocks) {
        StructureSettings.BlockCheck blockCheck = pack.settings().spaceCheck().blockCheck();
        if (!blockCheck.enabled()) return Optional.empty();

        World world = Bukkit.getWorld(worldName);
        if (world == null) return Optional.of("world \"" + worldName + "\" is not loaded.");
        return checkReplaceableBlocks(pack, world, blocks);
    }

    /**
     * Fails on the first target position whose current material is not in the replaceable set.
     * With paste-air off, positions the schematic leaves as air are not in the list and are not
     * checked.
     */
    private Optional<String> checkReplaceableBlocks(StructurePack pack, World world, List<PasteBlock> blocks) {
        StructureSettings.BlockCheck blockCheck = pack.settings().spaceCheck().blockCheck();
        if (!blockCheck.enabled()) return Optional.empty();

        for (PasteBlock block : blocks) {
            Material existing = world.getBlockAt(block.worldPosition().x(), block.worldPosition().y(), block.worldPosition().z()).getType();
            if (!blockCheck.replaceable().contains(existing)) {
                return Optional.of("target block " + existing + " at " + block.worldPosition().compact() + " is not replaceable.");
            }
        }
        return Optional.empty();
    }

    /**
     * A completed job becomes a module record; then its connectors and commands are registered,
     * the source connector is settled and completion is evaluated. If the captured pack no longer
     * has the schematic, the instance is blocked and none of these records are made.
     */
    private void onJobCompleted(StructurePack pack, StructureInstance instance, JobRecord job, boolean closing) {
        ScannedSchematic schematic = pack.schematic(job.schematic).orElse(null);
        if (schematic == null) {
            instance.state = InstanceState.BLOCKED;
            instance.blockedReason = "Completed job references missing schematic " + job.schematic + ".";
            save(instance);
            return;
        }

        GeneratedModuleRecord module = new GeneratedModuleRecord(job.moduleInstanceId, job.schematic, job.group, job.pasteOrigin, job.rotation, job.boundingBox);
        instance.generatedModules.add(module);
        // Rebuilt from the stored paste origin and rotation rather than through alignOrigin, so
        // marker positions match exactly where the blocks were pasted.
        PlacementTransform transform = new PlacementTransform(job.pasteOrigin.toBlockPos(), job.rotation, schematic.dimensions());
        registerConnectors(instance, pack, schematic, transform, job.moduleInstanceId);
        int executedCommands = registerCommands(instance, pack, schematic, transform, job);

        // Closing placements mark the source connector CLOSED and normal ones mark it USED, and
        // its trigger is expired either way.
        if (job.connectorId != null) {
            instance.connector(job.connectorId).ifPresent(connector -> {
                connector.state = closing ? ConnectorState.CLOSED : ConnectorState.USED;
                expireTriggerForConnector(instance, connector.connectorId);
            });
        }

        // Only the start module's completion finds the instance still CREATED.
        if (instance.state == InstanceState.CREATED) {
            instance.state = instance.mode == GenerationMode.AUTOMATIC ? InstanceState.AUTO_EXPANDING : InstanceState.EXPANDING;
        }

        // Called after the new connectors are registered, so a module that adds open connectors
        // keeps the instance expanding.
        completeIfPossible(instance);
        debug(instance, "Registered " + job.moduleInstanceId
                + " connectors=" + schematic.connectors().size()
                + " commandMarkers=" + schematic.commands().size()
                + " executedCommands=" + executedCommands
                + " totalModules=" + instance.generatedModules.size()
                + " openConnectors=" + instance.openConnectors().size()
                + " state=" + instance.state);
        save(instance);
    }

    /**
     * Returns the number of commands dispatched now. In PLAYER_PROXIMITY mode each command with a
     * radius gets a trigger instead of running, and one without a radius is only logged. In other
     * modes every command runs at once.
     */
    private int registerCommands(StructureInstance instance, StructurePack pack, ScannedSchematic schematic, PlacementTransform transform, JobRecord job) {
        int executed = 0;
        for (ScannedCommand scanned : schematic.commands()) {
            BlockPos position = transform.transformLocal(scanned.localPosition());
            CommandRecord record = new CommandRecord();
            record.commandId = "command_" + String.format("%04d", instance.nextCommandNumber());
            record.moduleInstanceId = job.moduleInstanceId;
            record.group = scanned.groupId();
            record.sourceGroup = job.group;
            record.schematic = schematic.fileName();
            record.worldPosition = PositionRecord.from(position);
            // A marker's own radius wins when it is positive; otherwise the instance override or
            // the pack default is used.
            record.proximityRadius = scanned.proximityRadius() > 0 ? scanned.proximityRadius() : proximityDefaultRadius(instance, pack);
            // Holds the 1-based position in the instance's command list at the time the record is
            // added.
            record.discoveredOrder = instance.commands.size() + 1;
            // Set after the other fields, since stableCommandUuid reads the id, module, group and
            // position.
            record.uuid = stableCommandUuid(instance, record);
            instance.commands.add(record);

            if (instance.mode == GenerationMode.PLAYER_PROXIMITY) {
                if (record.proximityRadius > 0) {
                    TriggerRecord trigger = new TriggerRecord();
                    trigger.triggerId = "trigger_" + String.format("%04d", instance.nextTriggerNumber());
                    trigger.moduleInstanceId = job.moduleInstanceId;
                    trigger.commandId = record.commandId;
                    trigger.state = TriggerState.ACTIVE;
                    trigger.radius = record.proximityRadius;
                    trigger.worldPosition = record.worldPosition;
                    trigger.discoveredOrder = instance.triggers.size() + 1;
                    instance.triggers.add(trigger);
                } else {
                    debug(instance, "COMMAND " + record.commandId
                            + " group=" + record.group
                            + " has no proximity radius and will not auto-execute in PLAYER_PROXIMITY mode");
                }
            } else {
                executed += executeCommandRecord(instance, pack, record);
            }
        }
        return executed;
    }

    /**
     * Returns the number of commands dispatched, and an already executed record returns 0 at once.
     * A missing or empty command group is logged and returns 0 without marking the record
     * executed.
     */
    private int executeCommandRecord(StructureInstance instance, StructurePack pack, CommandRecord record) {
        if (record.executed) return 0;

        CommandGroupDefinition group = pack.commands().groups().get(record.group);
        if (group == null || group.entries().isEmpty()) {
            String message = "COMMAND marker group \"" + record.group + "\" is missing for schematic " + record.schematic + ".";
            logger.warning(message);
            debug(instance, message);
            return 0;
        }

        // Seeded with the command id, uuid and group id, so the same record picks the same entry
        // each time it is ordered. Only the first entry of the order runs.
        List<CommandEntry> entries = weightedSelector.weightedCommandOrder(group.entries(), seed(instance.instanceId, record.commandId + ":" + record.uuid + ":" + group.id()));
        if (entries.isEmpty()) return 0;

        int executed = 0;
        CommandEntry entry = entries.get(0);
        for (String command : entry.commands()) {
            String prepared = commandPlaceholders(command, instance, record);
            // One leading slash is stripped because dispatchCommand takes the command line without
            // it.
            if (prepared.startsWith("/")) {
                prepared = prepared.substring(1);
            }
            if (prepared.isBlank()) continue;
            try {
                // Runs as the console sender, so commands are not bound to any player's
                // permissions.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), prepared);
                executed++;
            } catch (RuntimeException ex) {
                String message = "Failed to execute COMMAND group \"" + record.group + "\" command in " + record.schematic + ": " + ex.getMessage();
                logger.warning(message);
                debug(instance, message);
            }
        }
        // Marked executed after the loop even if some commands failed, so the group does not run
        // again for this record.
        record.executed = true;
        debug(instance, "Executed COMMAND " + record.commandId
                + " group=" + group.id()
                + " uuid=" + record.uuid
                + " marker=" + format(record.worldPosition)
                + " commands=" + executed);
        return executed;
    }

    /**
     * Static and package-private, and it depends only on its arguments. Named placeholders are
     * replaced first, with null values as empty text; {x}, {y} and {z} then use the marker's world
     * position. "setblock {x} {y+1} {z} stone" at 10,64,-5 becomes "setblock 10 65 -5 stone".
     */
    static String commandPlaceholders(String command, StructureInstance instance, CommandRecord record) {
        String replaced = command
                .replace("{world}", text(instance.world))
                .replace("{instance}", text(instance.instanceId))
                .replace("{module}", text(record.moduleInstanceId))
                .replace("{schematic}", text(record.schematic))
                .replace("{group}", text(record.group))
                .replace("{source_group}", text(record.sourceGroup))
                .replace("{uuid}", text(record.uuid))
                .replace("{origin_x}", Integer.toString(instance.origin.x))
                .replace("{origin_y}", Integer.toString(instance.origin.y))
                .replace("{origin_z}", Integer.toString(instance.origin.z));
        return replaceCoordinatePlaceholders(replaced, record.worldPosition.toBlockPos());
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Rebuilds the text with appendReplacement and appendTail. The offset is parsed as a short, so
     * one outside -32768..32767, such as "{y+40000}", fails to parse and the placeholder is copied
     * back unchanged. Replacement text holds only digits and a minus sign.
     */
    private static String replaceCoordinatePlaceholders(String command, BlockPos position) {
        Matcher matcher = COORDINATE_PLACEHOLDER.matcher(command);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String axis = matcher.group(1);
            String offsetText = matcher.group(2);
            int base = switch (axis) {
                case "x" -> position.x();
                case "y" -> position.y();
                case "z" -> position.z();
                // Only x, y or z can reach the switch given the pattern; this branch completes the
                // switch over a String.
                default -> 0;
            };
            int offset = 0;
            if (offsetText != null && !offsetText.isBlank()) {
                try {
                    offset = Short.parseShort(offsetText);
                } catch (NumberFormatException ex) {
                    // The unparsed placeholder is copied back exactly as matched.
                    matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
                    continue;
                }
            }
            matcher.appendReplacement(result, Integer.toString(base + offset));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Builds a name-based (type 3) UUID from the instance id, module id, command id, group and
     * position, so the same inputs give the same UUID.
     */
    private static String stableCommandUuid(StructureInstance instance, CommandRecord record) {
        String source = instance.instanceId + ":" + record.moduleInstanceId + ":" + record.commandId + ":" + record.group + ":" + format(record.worldPosition);
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Connector ids come from the instance counter. Each connector's position and facing go
     * through the same transform as the paste, and the target direction is the opposite of the
     * rotated sign facing. In PLAYER_PROXIMITY mode a trigger is added when the marker radius or,
     * failing that, the default radius is positive.
     */
    private void registerConnectors(StructureInstance instance, StructurePack pack, ScannedSchematic schematic, PlacementTransform transform, String moduleId) {
        for (ScannedConnector scanned : schematic.connectors()) {
            ConnectorRecord record = new ConnectorRecord();
            record.connectorId = "connector_" + String.format("%04d", instance.nextConnectorNumber());
            record.moduleInstanceId = moduleId;
            record.group = scanned.groupId();
            record.state = ConnectorState.OPEN;
            record.worldPosition = PositionRecord.from(transform.transformLocal(scanned.localPosition()));
            record.signFacing = rotateDirection(scanned.signFacing(), transform.rotation());
            record.targetDirection = record.signFacing.opposite();
            record.discoveredOrder = instance.connectors.size() + 1;
            instance.connectors.add(record);

            int proximityRadius = scanned.proximityRadius() > 0 ? scanned.proximityRadius() : proximityDefaultRadius(instance, pack);
            if (instance.mode == GenerationMode.PLAYER_PROXIMITY && proximityRadius > 0) {
                TriggerRecord trigger = new TriggerRecord();
                trigger.triggerId = "trigger_" + String.format("%04d", instance.nextTriggerNumber());
                trigger.moduleInstanceId = moduleId;
                trigger.connectorId = record.connectorId;
                trigger.state = TriggerState.ACTIVE;
                trigger.radius = proximityRadius;
                trigger.worldPosition = record.worldPosition;
                trigger.discoveredOrder = instance.triggers.size() + 1;
                instance.triggers.add(trigger);
            }
        }
    }

    /**
     * Only ACTIVE triggers of this connector are expired; triggers in other states are left alone.
     */
    private void expireTriggerForConnector(StructureInstance instance, String connectorId) {
        instance.triggers.stream()
                .filter(trigger -> trigger.state == TriggerState.ACTIVE)
                .filter(trigger -> connectorId.equals(trigger.connectorId))
                .forEach(trigger -> trigger.state = TriggerState.EXPIRED);
    }

    /**
     * Connector triggers are created without a command id, so a non-blank command id marks a
     * command trigger.
     */
    private static boolean isCommandTrigger(TriggerRecord trigger) {
        return trigger.commandId != null && !trigger.commandId.isBlank();
    }

    /**
     * Relies on CardinalDirection having four constants declared so that one ordinal step equals
     * one quarter turn. floorMod keeps the index in 0..3 for negative turns: ordinal 0 with -1
     * quarter turns gives 3, and ordinal 3 with 2 gives 1.
     */
    private static CardinalDirection rotateDirection(CardinalDirection direction, Rotation rotation) {
        int next = Math.floorMod(direction.ordinal() + rotation.quarterTurns(), 4);
        return CardinalDirection.values()[next];
    }

    /**
     * An entry's own offset replaces the pack-wide one entirely; the two are not combined.
     */
    private StructureSettings.OriginOffset placementOffset(StructurePack pack, GroupEntry entry) {
        return entry.offsetOverride() == null ? pack.settings().originOffset() : entry.offsetOverride();
    }

    /**
     * The shared map is returned as it is when the entry has no overrides; otherwise a merged copy
     * is returned in which the entry's overrides win.
     */
    private Map<MarkerType, Material> replacementsFor(GroupEntry entry) {
        if (entry.replacementOverrides().isEmpty()) {
            return replacements;
        }
        EnumMap<MarkerType, Material> merged = new EnumMap<>(MarkerType.class);
        merged.putAll(replacements);
        merged.putAll(entry.replacementOverrides());
        return merged;
    }

    /**
     * A start-time override replaces the pack's default radius for this instance. A value of 0 or
     * below produces no trigger for markers without their own radius.
     */
    private int proximityDefaultRadius(StructureInstance instance, StructurePack pack) {
        return instance.proximityDefaultRadiusOverride == null ? pack.settings().proximity().defaultRadius() : instance.proximityDefaultRadiusOverride;
    }

    /**
     * Either limit is enough. With max-modules 50, the 50th generated module starts closing, and
     * so does reaching max-open-connectors. Returns false when the pack disables closing on
     * limits.
     */
    private boolean shouldEnterClosing(StructureInstance instance, StructurePack pack) {
        if (!pack.settings().completion().enterClosingWhenLimitsReached()) return false;
        return instance.generatedModules.size() >= pack.settings().limits().maxModules()
                || instance.openConnectors().size() >= pack.settings().limits().maxOpenConnectors();
    }

    /**
     * Uses squared distances as long from the instance origin to all eight corners. The farthest
     * point of a box from any point is one of its corners, so this covers the whole box. Max
     * radius 64 gives 4096, and a corner 40 blocks off on x and 52 on z is at 4304, so the
     * candidate is rejected.
     */
    private boolean exceedsRadius(StructureInstance instance, StructurePack pack, BoundingBox box) {
        long maxRadiusSquared = (long) pack.settings().limits().maxRadius() * pack.settings().limits().maxRadius();
        BlockPos origin = new BlockPos(instance.origin.x, instance.origin.y, instance.origin.z);
        for (BlockPos corner : boxCorners(box)) {
            if (origin.squaredDistance(corner) > maxRadiusSquared) return true;
        }
        return false;
    }

    /**
     * The minimum height is inclusive and the maximum height exclusive. With heights -64 and 320,
     * a box spanning y -64..319 fits, while one reaching 320 fails.
     */
    private static Optional<String> checkWorldBounds(World world, BoundingBox box) {
        int minHeight = world.getMinHeight();
        int maxHeight = world.getMaxHeight();
        if (box.min().y() < minHeight || box.max().y() >= maxHeight) {
            return Optional.of("candidate Y range " + box.min().y() + ".." + box.max().y()
                    + " is outside world build height " + minHeight + ".." + (maxHeight - 1) + ".");
        }
        return Optional.empty();
    }

    /**
     * Lists all eight combinations of min and max on each axis; a box that is flat on an axis
     * yields repeated corners.
     */
    private static List<BlockPos> boxCorners(BoundingBox box) {
        BlockPos min = box.min();
        BlockPos max = box.max();
        return List.of(
                new BlockPos(min.x(), min.y(), min.z()),
                new BlockPos(min.x(), min.y(), max.z()),
                new BlockPos(min.x(), max.y(), min.z()),
                new BlockPos(min.x(), max.y(), max.z()),
                new BlockPos(max.x(), min.y(), min.z()),
                new BlockPos(max.x(), min.y(), max.z()),
                new BlockPos(max.x(), max.y(), min.z()),
                new BlockPos(max.x(), max.y(), max.z())
        );
    }

    /**
     * Does nothing while a connector is open or a job is active. Otherwise any BLOCKED connector
     * blocks the whole instance with a summary. With none blocked, the instance is COMPLETED and
     * only connector triggers are expired, so command triggers can still fire in PLAYER_PROXIMITY
     * mode.
     */
    private void completeIfPossible(StructureInstance instance) {
        if (!instance.openConnectors().isEmpty() || instance.hasActiveJob()) return;
        List<ConnectorRecord> blockedConnectors = instance.connectors.stream()
                .filter(connector -> connector.state == ConnectorState.BLOCKED)
                .toList();
        if (!blockedConnectors.isEmpty()) {
            instance.state = InstanceState.BLOCKED;
            instance.blockedReason = blockedSummary(blockedConnectors);
        } else {
            instance.state = InstanceState.COMPLETED;
            instance.triggers.stream()
                    .filter(trigger -> !isCommandTrigger(trigger))
                    .forEach(trigger -> trigger.state = TriggerState.EXPIRED);
        }
    }

    /**
     * An unknown primary group gives an empty list. Closing returns only the closing groups that
     * exist, without the primary group. Otherwise the primary group comes first, then the fallback
     * groups that exist. Missing names are skipped without a message.
     */
    private List<GroupDefinition> connectorGroups(StructurePack pack, String connectorGroup, boolean closing) {
        GroupDefinition primary = pack.groups().groups().get(connectorGroup);
        if (primary == null) return List.of();
        List<GroupDefinition> result = new ArrayList<>();
        if (closing) {
            for (String closingGroup : primary.closingGroups()) {
                GroupDefinition group = pack.groups().groups().get(closingGroup);
                if (group != null) result.add(group);
            }
            return result;
        }
        result.add(primary);
        for (String fallbackGroup : primary.fallbackGroups()) {
            GroupDefinition group = pack.groups().groups().get(fallbackGroup);
            if (group != null) result.add(group);
        }
        return result;
    }

    /**
     * When nothing is open and no job is active, the instance becomes BLOCKED with a summary of
     * all blocked connectors. Otherwise its blocked reason is cleared and it stays expanding, or
     * CLOSING if it already was.
     */
    private void blockConnector(StructureInstance instance, ConnectorRecord connector, String reason) {
        connector.state = ConnectorState.BLOCKED;
        connector.blockedReason = reason;
        expireTriggerForConnector(instance, connector.connectorId);
        debug(instance, "Blocked " + connector.connectorId
                + " group=" + connector.group
                + " target=" + connector.targetDirection
                + " reason=" + compact(reason));
        if (instance.openConnectors().isEmpty() && !instance.hasActiveJob()) {
            instance.state = InstanceState.BLOCKED;
            instance.blockedReason = blockedSummary(instance.connectors.stream()
                    .filter(record -> record.state == ConnectorState.BLOCKED)
                    .toList());
        } else {
            instance.blockedReason = null;
            if (instance.state != InstanceState.CLOSING) {
                instance.state = instance.mode == GenerationMode.AUTOMATIC ? InstanceState.AUTO_EXPANDING : InstanceState.EXPANDING;
            }
        }
        save(instance);
    }

    /**
     * Returns true only after a module was rolled back. It needs backtracking enabled and the
     * owning module with its job and parent connector, so start modules are not removed. The
     * module must be a leaf that overlaps no other module. The group entry, schematic and world
     * must be available, and world blocks must still match the rebuilt list. Each skip is reported
     * through debug.
     */
    private boolean tryBacktrackBlockedConnector(StructurePack pack, StructureInstance instance, ConnectorRecord blockedConnector, String blockedReason) {
        if (!pack.settings().recovery().backtrackOnBlocked()) return false;
        GeneratedModuleRecord module = instance.generatedModules.stream()
                .filter(record -> record.moduleInstanceId.equals(blockedConnector.moduleInstanceId))
                .findFirst()
                .orElse(null);
        if (module == null) {
            debug(instance, "Backtrack skipped for " + blockedConnector.connectorId + ": owning module is missing.");
            return false;
        }
        JobRecord moduleJob = instance.jobs.stream()
                .filter(job -> module.moduleInstanceId.equals(job.moduleInstanceId))
                .findFirst()
                .orElse(null);
        if (moduleJob == null || moduleJob.connectorId == null || moduleJob.connectorId.isBlank()) {
            debug(instance, "Backtrack skipped for " + blockedConnector.connectorId + ": module " + module.moduleInstanceId + " has no retryable parent connector.");
            return false;
        }
        ConnectorRecord parentConnector = instance.connector(moduleJob.connectorId).orElse(null);
        if (parentConnector == null) {
            debug(instance, "Backtrack skipped for " + blockedConnector.connectorId + ": parent connector " + moduleJob.connectorId + " is missing.");
            return false;
        }
        if (!isBacktrackLeaf(instance, module.moduleInstanceId, blockedConnector.connectorId)) {
            debug(instance, "Backtrack skipped for " + blockedConnector.connectorId + ": module " + module.moduleInstanceId + " is not a leaf.");
            return false;
        }
        if (intersectsOtherModule(instance, module)) {
            debug(instance, "Backtrack skipped for " + blockedConnector.connectorId + ": module " + module.moduleInstanceId + " overlaps another generated module.");
            return false;
        }
        GroupEntry entry = groupEntryForJob(pack, moduleJob).orElse(null);
        ScannedSchematic schematic = pack.schematic(module.schematic).orElse(null);
        World world = Bukkit.getWorld(instance.world);
        if (entry == null || schematic == null || world == null) {
            debug(instance, "Backtrack skipped for " + blockedConnector.connectorId + ": schematic, group entry, or world is unavailable.");
            return false;
        }
        // Blocks are rebuilt from the stored paste origin and rotation with the current pack
        // settings, and verifyRollbackBlocks then checks them against the world before anything is
        // removed.
        PlacementTransform transform = new PlacementTransform(module.pasteOrigin.toBlockPos(), module.rotation, schematic.dimensions());
        BuildBlocksResult blocks = buildCandidateBlocks(pack, entry, schematic, transform);
        if (blocks.failure() != null) {
            debug(instance, "Backtrack skipped for " + blockedConnector.connectorId + ": could not rebuild pasted block list: " + blocks.failure());
            return false;
        }
        Optional<String> unsafeRollback = verifyRollbackBlocks(world, blocks.blocks());
        if (unsafeRollback.isPresent()) {
            debug(instance, "Backtrack skipped for " + blockedConnector.connectorId + ": " + unsafeRollback.get());
            return false;
        }

        // World blocks are cleared before the records, with physics off, so no neighbour updates
        // run per block.
        int removedBlocks = removeGeneratedBlocks(world, blocks.blocks());
        List<String> moduleConnectorIds = instance.connectors.stream()
                .filter(connector -> module.moduleInstanceId.equals(connector.moduleInstanceId))
                .map(connector -> connector.connectorId)
                .toList();
        List<String> moduleCommandIds = instance.commands.stream()
                .filter(command -> module.moduleInstanceId.equals(command.moduleInstanceId))
                .map(command -> command.commandId)
                .toList();
        // Paste jobs started from this module's connectors, and the module's own job, are dropped
        // from activeJobs before the records go.
        moduleConnectorIds.forEach(connectorId -> removeActiveJobsForConnector(instance, connectorId));
        activeJobs.remove(moduleJob);
        instance.generatedModules.removeIf(record -> module.moduleInstanceId.equals(record.moduleInstanceId));
        instance.connectors.removeIf(connector -> module.moduleInstanceId.equals(connector.moduleInstanceId));
        instance.commands.removeIf(command -> module.moduleInstanceId.equals(command.moduleInstanceId));
        // Triggers are matched by module, connector or command, so none is left pointing at a
        // removed record.
        instance.triggers.removeIf(trigger -> module.moduleInstanceId.equals(trigger.moduleInstanceId)
                || moduleConnectorIds.contains(trigger.connectorId)
                || moduleCommandIds.contains(trigger.commandId));
        // Removes the module's own job and any job queued from its connectors, so later leaf
        // checks and job counts do not see them.
        instance.jobs.removeIf(job -> module.moduleInstanceId.equals(job.moduleInstanceId)
                || moduleConnectorIds.contains(job.connectorId));

        // The rolled-back candidate is remembered on the parent connector so processConnector
        // skips it there, and the parent is then reopened. Group "halls" with schematic "corridor"
        // is stored as "halls::corridor".
        rememberRejectedCandidate(parentConnector, moduleJob.group, moduleJob.schematic);
        parentConnector.state = ConnectorState.OPEN;
        parentConnector.blockedReason = null;
        reactivateTriggerForConnector(instance, pack, parentConnector);
        // A CLOSING instance stays closing; any other state returns to expanding for its mode.
        if (instance.state != InstanceState.CLOSING) {
            instance.state = instance.mode == GenerationMode.AUTOMATIC ? InstanceState.AUTO_EXPANDING : InstanceState.EXPANDING;
        }
        instance.blockedReason = null;
        debug(instance, "Backtracked depth=" + BACKTRACK_DEPTH
                + " removedModule=" + module.moduleInstanceId
                + " schematic=" + module.schematic
                + " removedBlocks=" + removedBlocks
                + " blockedConnector=" + blockedConnector.connectorId
                + " parentRetry=" + parentConnector.connectorId
                + " reason=" + compact(blockedReason));
        save(instance);
        return true;
    }

    /**
     * Both the instance id and the connector id must match, since a connector id alone does not
     * pick out one instance's job.
     */
    private void removeActiveJobsForConnector(StructureInstance instance, String connectorId) {
        activeJobs.keySet().removeIf(job -> instance.instanceId.equals(job.instanceId) && connectorId.equals(job.connectorId));
    }

    /**
     * A module is a leaf when none of its connectors is USED or CLOSED and none but the one being
     * processed is PROCESSING. No job from its connectors may be QUEUED, RUNNING, PAUSED or
     * COMPLETED. No active paste job may belong to it or its connectors. FAILED jobs do not
     * prevent a backtrack.
     */
    private boolean isBacktrackLeaf(StructureInstance instance, String moduleId, String processingConnectorId) {
        List<String> moduleConnectorIds = instance.connectors.stream()
                .filter(connector -> moduleId.equals(connector.moduleInstanceId))
                .map(connector -> connector.connectorId)
                .toList();
        for (ConnectorRecord connector : instance.connectors) {
            if (!moduleId.equals(connector.moduleInstanceId)) continue;
            if (connector.state == ConnectorState.USED || connector.state == ConnectorState.CLOSED) return false;
            if (connector.state == ConnectorState.PROCESSING && !connector.connectorId.equals(processingConnectorId)) return false;
        }
        for (JobRecord job : instance.jobs) {
            if (!moduleConnectorIds.contains(job.connectorId)) continue;
            if (job.status == JobStatus.QUEUED || job.status == JobStatus.RUNNING || job.status == JobStatus.PAUSED || job.status == JobStatus.COMPLETED) {
                return false;
            }
        }
        return activeJobs.keySet().stream()
                .filter(job -> instance.instanceId.equals(job.instanceId))
                .noneMatch(job -> moduleId.equals(job.moduleInstanceId) || moduleConnectorIds.contains(job.connectorId));
    }

    /**
     * Uses unpadded boxes, so a module placed through allowOverlapWithParent or a double-pass
     * check cannot be rolled back while its box intersects another module.
     */
    private boolean intersectsOtherModule(StructureInstance instance, GeneratedModuleRecord module) {
        BoundingBox box = module.boundingBox.toBoundingBox();
        return instance.generatedModules.stream()
                .filter(other -> !module.moduleInstanceId.equals(other.moduleInstanceId))
                .anyMatch(other -> box.intersects(other.boundingBox.toBoundingBox()));
    }

    /**
     * Takes the first entry with the job's schematic name. When a group lists the same schematic
     * twice, the first entry's replacement overrides are used for the rebuild.
     */
    private Optional<GroupEntry> groupEntryForJob(StructurePack pack, JobRecord job) {
        GroupDefinition group = pack.groups().groups().get(job.group);
        if (group == null) return Optional.empty();
        return group.entries().stream()
                .filter(entry -> entry.schematic().equals(job.schematic))
                .findFirst();
    }

    /**
     * Each rebuilt position must hold the expected material or air, and air counts as already
     * removed. Only the material is compared, not the full block state.
     */
    private Optional<String> verifyRollbackBlocks(World world, List<PasteBlock> blocks) {
        for (PasteBlock block : blocks) {
            Material expected = block.blockData().getMaterial();
            Material current = world.getBlockAt(block.worldPosition().x(), block.worldPosition().y(), block.worldPosition().z()).getType();
            if (current != expected && !current.isAir()) {
                return Optional.of("rollback target " + block.worldPosition().compact() + " contains " + current + " instead of expected " + expected + ".");
            }
        }
        return Optional.empty();
    }

    /**
     * Returns how many positions were not air and were cleared.
     */
    private int removeGeneratedBlocks(World world, List<PasteBlock> blocks) {
        int removed = 0;
        for (PasteBlock block : blocks) {
            Block worldBlock = world.getBlockAt(block.worldPosition().x(), block.worldPosition().y(), block.worldPosition().z());
            if (!worldBlock.getType().isAir()) {
                worldBlock.setBlockData(Material.AIR.createBlockData(), false);
                removed++;
            }
        }
        return removed;
    }

    /**
     * The list is created on first use and keeps each key once, so repeated rollbacks of the same
     * candidate do not grow it.
     */
    private void rememberRejectedCandidate(ConnectorRecord connector, String groupId, String schematic) {
        if (connector.rejectedCandidates == null) {
            connector.rejectedCandidates = new ArrayList<>();
        }
        String key = rejectedCandidateKey(groupId, schematic);
        if (!connector.rejectedCandidates.contains(key)) {
            connector.rejectedCandidates.add(key);
        }
    }

    /**
     * A null list and an empty list both mean that nothing was rejected.
     */
    private static boolean isRejectedCandidate(ConnectorRecord connector, String groupId, String schematic) {
        return connector.rejectedCandidates != null
                && !connector.rejectedCandidates.isEmpty()
                && connector.rejectedCandidates.contains(rejectedCandidateKey(groupId, schematic));
    }

    private static String rejectedCandidateKey(String groupId, String schematic) {
        return groupId + "::" + schematic;
    }

    /**
     * Only PLAYER_PROXIMITY instances use triggers. An existing trigger for the connector is set
     * ACTIVE again with the connector's position. Otherwise a new trigger is made with the default
     * radius rather than a marker radius, or none when that radius is 0 or less.
     */
    private void reactivateTriggerForConnector(StructureInstance instance, StructurePack pack, ConnectorRecord connector) {
        if (instance.mode != GenerationMode.PLAYER_PROXIMITY) return;
        Optional<TriggerRecord> existing = instance.triggers.stream()
                .filter(trigger -> connector.connectorId.equals(trigger.connectorId))
                .findFirst();
        if (existing.isPresent()) {
            existing.get().state = TriggerState.ACTIVE;
            existing.get().worldPosition = connector.worldPosition;
            return;
        }
        int radius = proximityDefaultRadius(instance, pack);
        if (radius <= 0) return;
        TriggerRecord trigger = new TriggerRecord();
        trigger.triggerId = "trigger_" + String.format("%04d", instance.nextTriggerNumber());
        trigger.moduleInstanceId = connector.moduleInstanceId;
        trigger.connectorId = connector.connectorId;
        trigger.state = TriggerState.ACTIVE;
        trigger.radius = radius;
        trigger.worldPosition = connector.worldPosition;
        trigger.discoveredOrder = instance.triggers.size() + 1;
        instance.triggers.add(trigger);
    }

    /**
     * Lists at most three connectors and counts the rest. Five blocked connectors give "5
     * connector(s) blocked: " followed by three entries joined by " | " and then "+2 more".
     */
    private static String blockedSummary(List<ConnectorRecord> connectors) {
        int shown = Math.min(connectors.size(), 3);
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < shown; i++) {
            ConnectorRecord connector = connectors.get(i);
            parts.add(connector.connectorId
                    + " group=" + connector.group
                    + " target=" + connector.targetDirection
                    + ": " + compact(connector.blockedReason));
        }
        if (connectors.size() > shown) {
            parts.add("+" + (connectors.size() - shown) + " more");
        }
        return connectors.size() + " connector(s) blocked: " + String.join(" | ", parts);
    }

    /**
     * Null or blank text gives a fixed placeholder. Text longer than 240 characters keeps the
     * first 237 and adds "...", so the result is exactly 240.
     */
    private static String compact(String value) {
        if (value == null || value.isBlank()) return "no reason recorded.";
        return value.length() <= 240 ? value : value.substring(0, 237) + "...";
    }

    /**
     * Chat debug only runs for debug instances. The message goes to the recipient when online; a
     * missing, offline or malformed recipient sends it to the console instead.
     */
    private void debug(StructureInstance instance, String message) {
        if (!instance.debug) return;
        String line = debugLine(instance, message);
        if (instance.debugRecipientUuid != null && !instance.debugRecipientUuid.isBlank()) {
            try {
                Player player = Bukkit.getPlayer(UUID.fromString(instance.debugRecipientUuid));
                if (player != null && player.isOnline()) {
                    player.sendMessage(MINI.deserialize(line));
                    return;
                }
            } catch (IllegalArgumentException ignored) {
                // Malformed recipient UUID: fall back to the console.
            }
        }
        Bukkit.getConsoleSender().sendMessage(MINI.deserialize(line));
    }

    /**
     * Builds a MiniMessage line in which the instance id, governor reason and message pass through
     * esc. TPS and MSPT are printed with Java's default double formatting.
     */
    private String debugLine(StructureInstance instance, String message) {
        double progress = progressPercent(instance);
        double tps = stabilityGovernor.currentTps();
        double mspt = stabilityGovernor.currentMspt();
        return "<dark_gray>[<gold>CSX</gold> <aqua>debug</aqua><dark_gray>]</dark_gray> "
                + "<yellow>" + esc(instance.instanceId) + "</yellow> "
                + "<dark_gray>|</dark_gray> <gray>time</gray> <aqua>" + elapsed(instance) + "</aqua> "
                + "<dark_gray>|</dark_gray> <gray>done</gray> <" + progressColor(progress) + ">" + progressLabel(progress) + "</" + progressColor(progress) + "> "
                + "<dark_gray>|</dark_gray> <gray>TPS</gray> <" + tpsColor(tps) + ">" + tps + "</" + tpsColor(tps) + "> "
                + "<dark_gray>|</dark_gray> <gray>MSPT</gray> <" + msptColor(mspt) + ">" + mspt + "</" + msptColor(mspt) + "> "
                + "<dark_gray>|</dark_gray> <gray>governor</gray> <white>" + esc(compact(stabilityGovernor.lastReason())) + "</white> "
                + "<dark_gray>|</dark_gray> <white>" + esc(message) + "</white>";
    }

    /**
     * Action bars go only to an online recipient; unlike debug output, there is no console
     * fallback.
     */
    private void sendActionBar(StructureInstance instance) {
        if (instance.debugRecipientUuid == null || instance.debugRecipientUuid.isBlank()) return;
        try {
            Player player = Bukkit.getPlayer(UUID.fromString(instance.debugRecipientUuid));
            if (player != null && player.isOnline()) {
                player.sendActionBar(MINI.deserialize(actionBarMessage(instance)));
            }
        } catch (IllegalArgumentException ignored) {
            // Malformed recipient UUID: no action bar is shown.
        }
    }

    private String actionBarMessage(StructureInstance instance) {
        double progress = progressPercent(instance);
        double tps = stabilityGovernor.currentTps();
        double mspt = stabilityGovernor.currentMspt();
        return "<dark_gray>[<gold>CSX</gold><dark_gray>]</dark_gray> "
                + "<gray>Done</gray> <" + progressColor(progress) + ">" + progressLabel(progress) + "</" + progressColor(progress) + "> "
                + "<dark_gray>|</dark_gray> <gray>TPS</gray> <" + tpsColor(tps) + ">" + tps + "</" + tpsColor(tps) + "> "
                + "<dark_gray>|</dark_gray> <gray>MSPT</gray> <" + msptColor(mspt) + ">" + mspt + "</" + msptColor(mspt) + "> "
                + "<dark_gray>|</dark_gray> <gray>Time</gray> <aqua>" + elapsed(instance) + "</aqua>";
    }

    /**
     * Prints "x,y,z", or "unknown" for a missing position.
     */
    private static String format(PositionRecord position) {
        if (position == null) return "unknown";
        return position.x + "," + position.y + "," + position.z;
    }

    private static String format(BoxRecord box) {
        if (box == null) return "unknown";
        return format(box.min) + " -> " + format(box.max);
    }

    /**
     * A creation time of zero or below prints "unknown".
     */
    private static String elapsed(StructureInstance instance) {
        if (instance.createdAt <= 0L) return "unknown";
        return formatDuration(System.currentTimeMillis() - instance.createdAt);
    }

    private String approximateProgress(StructureInstance instance) {
        StructurePack pack = loadedPacks.pack(instance.packId).orElse(null);
        if (pack == null) return "unknown";
        int maxModules = pack.settings().limits().maxModules();
        int generated = instance.generatedModules.size();
        if (maxModules <= 0) return generated + "/? modules";
        double percent = generated * 100.0 / maxModules;
        String percentage = percent > 100.0
                ? "100%+"
                : String.format(Locale.ROOT, "%.1f%%", percent);
        return percentage + "(" + generated + "/" + maxModules + ")";
    }

    /**
     * Gives the share of max-modules as a percentage, which can pass 100. Returns 0 when the pack
     * is missing or the limit is not positive. 30 of 40 modules gives 75.0.
     */
    private double progressPercent(StructureInstance instance) {
        StructurePack pack = loadedPacks.pack(instance.packId).orElse(null);
        if (pack == null || pack.settings().limits().maxModules() <= 0) return 0.0;
        return instance.generatedModules.size() * 100.0 / pack.settings().limits().maxModules();
    }

    /**
     * Locale.ROOT keeps the decimal point a dot. 75.0 gives "75.0%", and 120.0 gives "100%+".
     */
    private static String progressLabel(double percent) {
        return percent > 100.0 ? "100%+" : String.format(Locale.ROOT, "%.1f%%", percent);
    }

    /**
     * 75.0 falls in the aqua band and 24.9 in the red band.
     */
    private static String progressColor(double percent) {
        if (percent >= 100.0) return "green";
        if (percent >= 75.0) return "aqua";
        if (percent >= 50.0) return "yellow";
        if (percent >= 25.0) return "gold";
        return "red";
    }

    /**
     * 19.0 TPS is yellow and 18.0 is red.
     */
    private static String tpsColor(double tps) {
        if (tps >= 19.5) return "green";
        if (tps >= 18.5) return "yellow";
        return "red";
    }

    /**
     * Lower is better here: 40.0 MSPT is yellow and 50.0 is red.
     */
    private static String msptColor(double mspt) {
        if (mspt <= 35.0) return "green";
        if (mspt <= 45.0) return "yellow";
        return "red";
    }

    /**
     * COMPLETED and BLOCKED are left out, so the action bar stops once an instance ends or blocks.
     */
    private static boolean isLiveActionBarState(InstanceState state) {
        return state == InstanceState.CREATED
                || state == InstanceState.EXPANDING
                || state == InstanceState.AUTO_EXPANDING
                || state == InstanceState.PAUSED
                || state == InstanceState.CLOSING;
    }

    /**
     * Escapes characters that MiniMessage would read as tags or quotes, so ids and reasons appear
     * literally. A lone > opens no tag, so it is left as it is.
     */
    private static String esc(String value) {
        // a<b's becomes a\<b\'s. Backslashes are doubled first, so the escapes added afterward are
        // not doubled again.
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\<");
    }

    /**
     * Counts whole seconds only, with negative input clamped to zero. 3,725,000 ms gives 3725 s,
     * shown as "1h 2m 5s", and 65,000 ms gives "1m 5s".
     */
    private static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long remainingSeconds = seconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m " + remainingSeconds + "s";
        }
        if (minutes > 0L) {
            return minutes + "m " + remainingSeconds + "s";
        }
        return remainingSeconds + "s";
    }

    /**
     * A box that exists only in a lookahead simulation; its label names it in failure messages.
     */
    private record VirtualBox(String label, BoundingBox box) {
    }

    /**
     * Holds either a non-empty block list with a null failure, or an empty list with the failure
     * text.
     */
    private record BuildBlocksResult(List<PasteBlock> blocks, String failure) {
    }

    /**
     * A failed save is logged and not rethrown. The in-memory instance keeps its changes, which
     * the next save or stopSchedulers writes again.
     */
    private void save(StructureInstance instance) {
        try {
            storage.save(instance);
        } catch (IOException ex) {
            logger.warning("Failed to save instance " + instance.instanceId + ": " + ex.getMessage());
        }
    }

    /**
     * Pack id plus the current time in milliseconds. A second start in the same millisecond gets
     * "_2", then "_3", and so on. Only ids in memory are checked.
     */
    private String nextInstanceId(String packId) {
        String base = packId + "_" + System.currentTimeMillis();
        String id = base;
        int suffix = 2;
        while (instances.containsKey(id)) {
            id = base + "_" + suffix++;
        }
        return id;
    }

    /**
     * The same instance id and salt give the same seed, so candidate order for a given connector
     * and group is repeatable within an instance.
     */
    private static long seed(String instanceId, String salt) {
        return 31L * instanceId.hashCode() + salt.hashCode();
    }
}
