/*
 * Implements the /csx admin command and its tab completion, covering loading, validating and
 * listing structure packs, and starting, listing and controlling generation instances. onCommand
 * dispatches on the first argument to one handler per subcommand. Each handler checks its own
 * permission node or the umbrella admin node, reads from the plugin's loaded packs or generation
 * manager, and reports back. Starting a structure parses from both ends: parseStartOverride strips
 * mode and monitor flags from the end, and the arguments before that point are read by position as
 * pack, optional group and optional location. Every line sent is a MiniMessage string, with
 * outside text passed through esc so it renders literally.
 */
package com.galritra.corestructuresx.command;

import com.galritra.corestructuresx.CoreStructuresXPlugin;
import com.galritra.corestructuresx.generation.OperationResult;
import com.galritra.corestructuresx.geometry.BlockPos;
import com.galritra.corestructuresx.geometry.CardinalDirection;
import com.galritra.corestructuresx.model.ConnectorState;
import com.galritra.corestructuresx.model.GenerationMode;
import com.galritra.corestructuresx.model.JobStatus;
import com.galritra.corestructuresx.model.StructureInstance;
import com.galritra.corestructuresx.pack.StructurePack;
import com.galritra.corestructuresx.validation.ValidationIssue;
import com.galritra.corestructuresx.validation.ValidationReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer and keeps no state beyond the plugin reference, so
 * each call reads the current packs and instances.
 */
public final class CsxCommand implements CommandExecutor, TabCompleter {
    /**
     * One shared parser reused for every message instead of being built per call.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * Prepended to header, usage and status lines, but not to list rows or help entries.
     */
    private static final String PREFIX = "<dark_gray>[<gold>CSX</gold><dark_gray>]</dark_gray> ";

    private final CoreStructuresXPlugin plugin;

    public CsxCommand(CoreStructuresXPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments shows help instead of an error.
        if (args.length == 0) {
            help(sender);
            return true;
        }
        // Subcommands match case-insensitively and unknown ones fall back to help. Returning true
        // in every case means Bukkit never prints the command's registered usage text itself.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> reload(sender);
            case "validate" -> validate(sender, args);
            case "packs" -> packs(sender, args);
            case "start" -> start(sender, args);
            case "instances" -> instances(sender, args);
            case "instance" -> instance(sender, args);
            default -> help(sender);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes subcommand names.
        if (args.length == 1) {
            return partial(args[0], List.of("reload", "validate", "packs", "start", "instances", "instance"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
            // The second argument of start completes from the pack ids loaded at this moment.
            return partial(args[1], new ArrayList<>(plugin.loadedPacks().packs().keySet()));
        }
        if (args.length > 2 && args[0].equalsIgnoreCase("start")) {
            // Looks at the word before the one being typed, so a mode keyword gets a value
            // suggestion instead of more flags.
            String previous = args[args.length - 2].toLowerCase(Locale.ROOT);
            if (previous.equals("type")) {
                return partial(args[args.length - 1], List.of("automatic", "proximity"));
            }
            if (previous.equals("proximity") || previous.equals("player_proximity") || previous.equals("player-proximity")) {
                // "8" is offered only as a sample radius; parseStartOverride accepts any integer
                // of 1 or more.
                return partial(args[args.length - 1], List.of("8"));
            }
            // Each flag family is offered only while none of its words appears yet. For example,
            // after "start dungeon debug", only automatic, proximity and actionbar remain.
            List<String> suggestions = new ArrayList<>();
            if (!containsGenerationToken(args)) {
                suggestions.add("automatic");
                suggestions.add("proximity");
            }
            if (!containsDebugToken(args)) {
                suggestions.add("debug");
                suggestions.add("verbose");
            }
            if (!containsActionBarToken(args)) {
                suggestions.add("actionbar");
            }
            return partial(args[args.length - 1], suggestions);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("validate")) {
            return partial(args[1], List.of("pack"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("validate") && args[1].equalsIgnoreCase("pack")) {
            return partial(args[2], new ArrayList<>(plugin.loadedPacks().packs().keySet()));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("packs")) {
            return partial(args[1], List.of("list"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("instances")) {
            return partial(args[1], List.of("list"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("instance")) {
            return partial(args[1], List.of("info", "pause", "resume", "stop"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("instance")) {
            // Instance ids come from every instance the generation manager currently holds.
            return partial(args[2], plugin.generationManager().instances().stream().map(instance -> instance.instanceId).toList());
        }
        // An empty list, rather than null, keeps Bukkit from falling back to suggesting online
        // player names.
        return Collections.emptyList();
    }

    private void reload(CommandSender sender) {
        // Each handler returns early after check, which has already told the sender why.
        if (!check(sender, "corestructuresx.admin.reload")) return;
        // Whatever reload reports is relayed as a success or error line through send.
        OperationResult result = plugin.reloadRuntime();
        send(sender, result);
    }

    private void validate(CommandSender sender, String[] args) {
        if (!check(sender, "corestructuresx.admin.validate")) return;
        // Bare validate shows the combined report for all loaded packs, capped at 20 issues, and
        // the warning afterwards says the list was cut.
        if (args.length == 1) {
            ValidationReport report = plugin.loadedPacks().validationReport();
            header(sender, "Validation");
            mm(sender, "<gray>Errors: <red>" + report.errorCount() + " <dark_gray>| <gray>Warnings: <yellow>" + report.warningCount());
            report.issues().stream().limit(20).forEach(issue -> validationIssue(sender, issue));
            if (report.issues().size() > 20) {
                warn(sender, "Showing first 20 issues.");
            }
            return;
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("pack")) {
            // The id is passed to the packs map as typed. The per-pack form prints every issue
            // with no cap.
            StructurePack pack = plugin.loadedPacks().packs().get(args[2]);
            if (pack == null) {
                error(sender, "Unknown pack \"" + args[2] + "\".");
                return;
            }
            header(sender, "Validation " + pack.id());
            mm(sender, "<gray>Errors: <red>" + pack.validationReport().errorCount() + " <dark_gray>| <gray>Warnings: <yellow>" + pack.validationReport().warningCount());
            pack.validationReport().issues().forEach(issue -> validationIssue(sender, issue));
            return;
        }
        // Any other shape, such as "validate pack" with no id, gets the usage line.
        usage(sender, "/csx validate [pack <pack-id>]");
    }

    private void packs(CommandSender sender, String[] args) {
        if (!check(sender, "corestructuresx.admin.packs")) return;
        // Only the exact form "packs list" is accepted; extra words give usage.
        if (args.length != 2 || !args[1].equalsIgnoreCase("list")) {
            usage(sender, "/csx packs list");
            return;
        }
        if (plugin.loadedPacks().packs().isEmpty()) {
            warn(sender, "No CoreStructuresX packs are loaded.");
            return;
        }
        header(sender, "Packs");
        for (StructurePack pack : plugin.loadedPacks().packs().values()) {
            // Each row shows the id, display name, a VALID or INVALID badge and how many
            // schematics the pack holds.
            mm(sender, "<dark_gray>- <yellow>" + esc(pack.id()) + " <gray>name=<white>" + esc(pack.metadata().name())
                    + " <gray>state=" + stateBadge(pack.valid() ? "VALID" : "INVALID")
                    + " <gray>schematics=<aqua>" + pack.schematics().size());
        }
    }

    private void start(CommandSender sender, String[] args) {
        if (!check(sender, "corestructuresx.admin.start")) return;
        // At least a pack id is required.
        if (args.length < 2) {
            usage(sender, startUsage());
            return;
        }
        // A null result means parseStartOverride has already reported the error.
        StartOverride startOverride = parseStartOverride(sender, args);
        if (startOverride == null) {
            return;
        }

        String packId = args[1];
        String groupId = null;
        // Arguments left after the trailing flags: optional group id and optional "world x y z facing".
        int remaining = startOverride.baseEndIndex() - 2;
        // Only four counts fit: 0 is nothing, 1 is a group id, 5 is world x y z facing, and 6 is a
        // group plus location. For example, "start dungeon main world 10 64 -20 north" leaves 6,
        // so args[2] is the group and the location starts at index 3.
        if (remaining != 0 && remaining != 1 && remaining != 5 && remaining != 6) {
            usage(sender, startUsage());
            return;
        }

        int offset = 2;
        boolean hasGroup = remaining == 1 || remaining == 6;
        if (hasGroup) {
            groupId = args[2];
            offset = 3;
        }
        World world;
        BlockPos origin;
        CardinalDirection facing;
        // When nothing follows pack and group, the location comes from the sender, who must be a
        // player. The origin is their block position and the facing is derived from their yaw.
        if (startOverride.baseEndIndex() == offset) {
            if (!(sender instanceof Player player)) {
                error(sender, "Console start requires world, x, y, z and facing.");
                return;
            }
            world = player.getWorld();
            origin = new BlockPos(player.getLocation().getBlockX(), player.getLocation().getBlockY(), player.getLocation().getBlockZ());
            facing = CardinalDirection.fromYaw(player.getLocation().getYaw());
        } else {
            // The world name is looked up through Bukkit, and the coordinates and facing follow at
            // fixed offsets after it.
            world = Bukkit.getWorld(args[offset]);
            if (world == null) {
                error(sender, "Unknown world \"" + args[offset] + "\".");
                return;
            }
            try {
                // Any coordinate that is not a whole number, such as 10.5, aborts the start.
                origin = new BlockPos(Integer.parseInt(args[offset + 1]), Integer.parseInt(args[offset + 2]), Integer.parseInt(args[offset + 3]));
            } catch (NumberFormatException ex) {
                error(sender, "Coordinates must be integers.");
                return;
            }
            // An empty result from the facing parser is treated as invalid input.
            facing = CardinalDirection.fromString(args[offset + 4]).orElse(null);
            if (facing == null) {
                error(sender, "Facing must be NORTH, EAST, SOUTH, or WEST.");
                return;
            }
        }
        // The debug recipient defaults to the sender's name with no UUID, which is the console
        // case.
        String debugRecipientUuid = null;
        String debugRecipientName = sender.getName();
        if (sender instanceof Player player) {
            debugRecipientUuid = player.getUniqueId().toString();
            debugRecipientName = player.getName();
        } else if (startOverride.actionBar()) {
            error(sender, "Actionbar start flag requires a player sender.");
            return;
        }
        // Pack and group ids are not checked here. The generation manager judges them, and its
        // result is relayed as a success or error line.
        send(sender, plugin.generationManager().startStructure(packId, groupId, world, origin, facing, startOverride.modeOverride(), startOverride.proximityDefaultRadius(), startOverride.debug(), startOverride.actionBar(), debugRecipientUuid, debugRecipientName));
    }

    private StartOverride parseStartOverride(CommandSender sender, String[] args) {
        // baseEndIndex starts past the last argument and moves left as each trailing flag is
        // consumed. The caller treats everything before it as positional.
        int baseEndIndex = args.length;
        GenerationMode mode = null;
        Integer proximityDefaultRadius = null;
        boolean debug = false;
        boolean actionBar = false;
        // With only "start" and a pack id, there is nothing to strip.
        if (args.length <= 2) {
            return new StartOverride(baseEndIndex, null, null, false, false);
        }
        // Debug and actionbar words are consumed first from the very end, in any order among
        // themselves, and repeating one just sets its flag again. A monitor word placed before the
        // mode words is not stripped and stays among the positional arguments.
        while (baseEndIndex > 2 && isStartMonitorToken(args[baseEndIndex - 1].toLowerCase(Locale.ROOT))) {
            String token = args[baseEndIndex - 1].toLowerCase(Locale.ROOT);
            if (isDebugToken(token)) {
                debug = true;
            } else if (isActionBarToken(token)) {
                actionBar = true;
            }
            baseEndIndex--;
        }
        // If everything after the pack id was a monitor flag, there is no mode to look for.
        if (baseEndIndex <= 2) {
            return new StartOverride(baseEndIndex, null, null, debug, actionBar);
        }

        // The mode is read next: automatic or auto stands alone, while a proximity word must be
        // followed by an integer radius.
        String last = args[baseEndIndex - 1].toLowerCase(Locale.ROOT);
        if (isAutomaticToken(last)) {
            mode = GenerationMode.AUTOMATIC;
            baseEndIndex--;
        } else if (isProximityToken(last)) {
            // A bare trailing proximity is rejected rather than given a default radius. The usage
            // line echoes the pack id with 8 as an example.
            error(sender, "Proximity start override requires a default radius.");
            usage(sender, "/csx start " + args[1] + " proximity 8");
            return null;
        } else if (isInteger(last) && baseEndIndex >= 4 && isProximityToken(args[baseEndIndex - 2].toLowerCase(Locale.ROOT))) {
            try {
                proximityDefaultRadius = Integer.parseInt(last);
            } catch (NumberFormatException ex) {
                error(sender, "Proximity default radius must be an integer.");
                return null;
            }
            // Zero and negatives, such as "proximity 0" or "proximity -3", are refused.
            if (proximityDefaultRadius < 1) {
                error(sender, "Proximity default radius must be at least 1.");
                return null;
            }
            mode = GenerationMode.PLAYER_PROXIMITY;
            // Both the proximity word and its radius are consumed.
            baseEndIndex -= 2;
        }

        // An optional "type" keyword right before the mode is also consumed, so "type automatic"
        // and "automatic" parse the same. Without a mode, "type" stays positional.
        if (mode != null && baseEndIndex > 2 && args[baseEndIndex - 1].equalsIgnoreCase("type")) {
            baseEndIndex--;
        }
        // Trace for start, dungeon, main, world, 10, 64, -20, north, proximity, 8, debug: debug
        // sets its flag and the index drops from 11 to 10. Then "proximity 8" gives radius 8 and
        // index 8, leaving six positional arguments.
        return new StartOverride(baseEndIndex, mode, proximityDefaultRadius, debug, actionBar);
    }

    private void instances(CommandSender sender, String[] args) {
        if (!check(sender, "corestructuresx.admin.instances")) return;
        // The same exact form as packs: only "instances list" is accepted.
        if (args.length != 2 || !args[1].equalsIgnoreCase("list")) {
            usage(sender, "/csx instances list");
            return;
        }
        if (plugin.generationManager().instances().isEmpty()) {
            warn(sender, "No CoreStructuresX instances are loaded.");
            return;
        }
        header(sender, "Instances");
        for (StructureInstance instance : plugin.generationManager().instances()) {
            // Each row shows the id, state badge, pack, progress estimate, time since creation,
            // generated module count and the size of openConnectors.
            mm(sender, "<dark_gray>- <yellow>" + esc(instance.instanceId) + " <gray>state=" + stateBadge(instance.state.name()) + " <gray>pack=<white>" + esc(instance.packId)
                    + " <gray>progress=<aqua>" + esc(approximateProgress(instance))
                    + " <gray>elapsed=<white>" + elapsed(instance)
                    + " <gray>modules=<aqua>" + instance.generatedModules.size()
                    + " <gray>open=<green>" + instance.openConnectors().size());
        }
    }

    private void instance(CommandSender sender, String[] args) {
        if (!check(sender, "corestructuresx.admin.instances")) return;
        // An action and an id are both required. The id itself is checked by info or by the
        // generation manager.
        if (args.length != 3) {
            usage(sender, "/csx instance <info|pause|resume|stop> <instance-id>");
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        String id = args[2];
        switch (action) {
            // Only info is rendered here; pause, resume and stop are delegated and their result
            // relayed.
            case "info" -> info(sender, id);
            case "pause" -> send(sender, plugin.generationManager().pause(id));
            case "resume" -> send(sender, plugin.generationManager().resume(id));
            case "stop" -> send(sender, plugin.generationManager().stop(id));
            default -> usage(sender, "/csx instance <info|pause|resume|stop> <instance-id>");
        }
    }

    private void info(CommandSender sender, String id) {
        // An unknown id is echoed back, escaped by error.
        StructureInstance instance = plugin.generationManager().instance(id).orElse(null);
        if (instance == null) {
            error(sender, "Unknown instance \"" + id + "\".");
            return;
        }
        // Each state is counted in its own pass over the connectors. The Connectors total shown
        // later is the list size, not the sum of these counts.
        long open = instance.connectors.stream().filter(connector -> connector.state == ConnectorState.OPEN).count();
        long closed = instance.connectors.stream().filter(connector -> connector.state == ConnectorState.CLOSED).count();
        long blocked = instance.connectors.stream().filter(connector -> connector.state == ConnectorState.BLOCKED).count();
        // Active jobs are those queued, running or paused; jobs in any other status are left out.
        long activeJobs = instance.jobs.stream().filter(job -> job.status == JobStatus.QUEUED
                || job.status == JobStatus.RUNNING
                || job.status == JobStatus.PAUSED).count();
        header(sender, "Instance " + id);
        mm(sender, "<gray>State: " + stateBadge(instance.state.name()) + " <dark_gray>| <gray>Mode: <aqua>" + instance.mode + " <dark_gray>| <gray>Pack: <yellow>" + esc(instance.packId));
        mm(sender, "<gray>Elapsed: <white>" + elapsed(instance) + " <dark_gray>| <gray>Progress: <aqua>" + esc(approximateProgress(instance)));
        // The radius override is shown only in proximity mode and only when one was set at start.
        if (instance.mode == GenerationMode.PLAYER_PROXIMITY && instance.proximityDefaultRadiusOverride != null) {
            mm(sender, "<gray>Proximity radius override: <aqua>" + instance.proximityDefaultRadiusOverride);
        }
        if (instance.debug) {
            mm(sender, "<gray>Debug chat logging: <green>enabled");
        }
        if (instance.actionBar) {
            mm(sender, "<gray>Actionbar status: <green>enabled");
        }
        mm(sender, "<gray>Modules: <aqua>" + instance.generatedModules.size() + " <dark_gray>| <gray>Jobs: <white>" + activeJobs + " <dark_gray>| <gray>Triggers: <white>" + instance.triggers.size());
        mm(sender, "<gray>Connectors: <white>" + instance.connectors.size() + " <dark_gray>| <green>open " + open + " <dark_gray>| <aqua>closed " + closed + " <dark_gray>| <red>blocked " + blocked);
        // The heading appears only when at least one blocked row will follow.
        if (blocked > 0) {
            mm(sender, "<red>Blocked connectors <gray>(click a row to teleport):");
        }
        instance.connectors.stream()
                .filter(connector -> connector.state == ConnectorState.BLOCKED)
                .forEach(connector -> {
                    // Clicking teleports the viewer to the connector's coordinates. The command
                    // names no world, so the move happens in the viewer's current world.
                    String command = "/tp @s " + connector.worldPosition.x + " " + connector.worldPosition.y + " " + connector.worldPosition.z;
                    // The hover holds the full detail, with the blocked reason shortened by
                    // compact.
                    String hover = "Module: " + connector.moduleInstanceId
                            + "\nGroup: " + connector.group
                            + "\nTarget: " + connector.targetDirection
                            + "\nCoords: " + connector.worldPosition.x + " " + connector.worldPosition.y + " " + connector.worldPosition.z
                            + "\nReason: " + compact(connector.blockedReason);
                    // Command and hover go through esc because they sit inside single-quoted tag
                    // arguments, where a raw quote would end the argument early.
                    mm(sender, "<click:run_command:'" + esc(command) + "'><hover:show_text:'" + esc(hover) + "'><red>- " + esc(connector.connectorId)
                            + " <gray>module=<white>" + esc(connector.moduleInstanceId)
                            + " <gray>group=<white>" + esc(connector.group)
                            + " <gray>pos=<yellow>" + connector.worldPosition.x + " " + connector.worldPosition.y + " " + connector.worldPosition.z
                            + " <gray>target=<white>" + connector.targetDirection + "</hover></click>");
                });
    }

    private boolean check(CommandSender sender, String permission) {
        // Holding either the subcommand's own node or the umbrella node is enough.
        if (!sender.hasPermission(permission) && !sender.hasPermission("corestructuresx.admin")) {
            error(sender, "You do not have permission for this CoreStructuresX command.");
            return false;
        }
        return true;
    }

    private void send(CommandSender sender, OperationResult result) {
        // Success prints green and failure red, both behind the prefix.
        if (result.success()) {
            ok(sender, result.message());
        } else {
            error(sender, result.message());
        }
    }

    private void help(CommandSender sender) {
        header(sender, "Commands");
        command(sender, "/csx reload", "reload config and packs");
        command(sender, "/csx validate [pack <pack-id>]", "show validation issues");
        command(sender, "/csx packs list", "list loaded packs");
        command(sender, startUsage(), "start a structure instance");
        command(sender, "/csx instances list", "list running/saved instances");
        command(sender, "/csx instance <info|pause|resume|stop> <instance-id>", "manage an instance");
    }

    /**
     * Shared by help and the start error paths so both show the same syntax.
     */
    private static String startUsage() {
        return "/csx start <pack-id> [group-id] [world x y z facing] [automatic|proximity <default-radius>] [debug|verbose] [actionbar]";
    }

    /**
     * baseEndIndex is the exclusive end of the positional arguments. modeOverride and
     * proximityDefaultRadius stay null when no mode is given, and the radius is set only alongside
     * PLAYER_PROXIMITY.
     */
    private record StartOverride(int baseEndIndex, GenerationMode modeOverride, Integer proximityDefaultRadius, boolean debug, boolean actionBar) {
    }

    private static boolean isAutomaticToken(String value) {
        // Compares exact lowercase words, so callers lowercase before calling.
        return value.equals("automatic") || value.equals("auto");
    }

    private static boolean isProximityToken(String value) {
        return value.equals("proximity") || value.equals("player_proximity") || value.equals("player-proximity");
    }

    /**
     * Values beyond int range, such as 3000000000, count as non-integers here.
     */
    private static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static boolean isDebugToken(String value) {
        return value.equals("debug") || value.equals("verbose");
    }

    private static boolean isActionBarToken(String value) {
        return value.equals("actionbar") || value.equals("action-bar");
    }

    /**
     * Matches the debug and actionbar words, which are the only ones stripped by the first loop of
     * parseStartOverride.
     */
    private static boolean isStartMonitorToken(String value) {
        return isDebugToken(value) || isActionBarToken(value);
    }

    /**
     * Scans every argument, pack and group ids included, so any of these words anywhere hides the
     * mode suggestions.
     */
    private static boolean containsGenerationToken(String[] args) {
        return Arrays.stream(args)
                .map(value -> value.toLowerCase(Locale.ROOT))
                .anyMatch(value -> value.equals("type") || isAutomaticToken(value) || isProximityToken(value));
    }

    private static boolean containsDebugToken(String[] args) {
        return Arrays.stream(args).map(value -> value.toLowerCase(Locale.ROOT)).anyMatch(CsxCommand::isDebugToken);
    }

    private static boolean containsActionBarToken(String[] args) {
        return Arrays.stream(args).map(value -> value.toLowerCase(Locale.ROOT)).anyMatch(CsxCommand::isActionBarToken);
    }

    /**
     * Case-insensitive prefix match that keeps the input order; an empty input keeps every value.
     */
    private static List<String> partial(String input, List<String> values) {
        String lower = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    private static String compact(String value) {
        if (value == null || value.isBlank()) return "no reason recorded.";
        // A 300-character reason becomes 217 characters plus "...", 220 in total, keeping the
        // hover text bounded.
        return value.length() <= 220 ? value : value.substring(0, 217) + "...";
    }

    private static String elapsed(StructureInstance instance) {
        // A creation time of zero or below is treated as not recorded.
        if (instance.createdAt <= 0L) {
            return "unknown";
        }
        return formatDuration(System.currentTimeMillis() - instance.createdAt);
    }

    /**
     * Progress compares generated modules against the pack's maxModules limit, not a known final
     * size. For example, 45 of 200 gives "22.5% (45/200 modules)". An instance whose pack is not
     * loaded shows unknown.
     */
    private String approximateProgress(StructureInstance instance) {
        StructurePack pack = plugin.loadedPacks().packs().get(instance.packId);
        if (pack == null) {
            return "unknown";
        }
        int maxModules = pack.settings().limits().maxModules();
        int generated = instance.generatedModules.size();
        // A limit of zero or below is treated as unknown, so only the count is shown.
        if (maxModules <= 0) {
            return generated + "/? modules";
        }
        double percent = generated * 100.0D / maxModules;
        // Anything past the limit shows "100%+" rather than a figure above 100. Locale.ROOT keeps
        // the decimal separator a dot.
        String percentage = percent > 100.0D ? "100%+" : String.format(Locale.ROOT, "%.1f%%", percent);
        return percentage + " (" + generated + "/" + maxModules + " modules)";
    }

    private static String formatDuration(long millis) {
        // Truncates to whole seconds and clamps negatives to 0s. For example, 3725000 ms is 3725
        // s, giving "1h 2m 5s", and 65000 ms gives "1m 5s".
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

    private static void header(CommandSender sender, String title) {
        // The title is escaped, since callers pass pack and instance ids into it.
        mm(sender, PREFIX + "<yellow>" + esc(title) + " <dark_gray>------------------------------");
    }

    private static void command(CommandSender sender, String syntax, String description) {
        mm(sender, "<dark_gray>- <yellow>" + esc(syntax) + " <dark_gray>- <gray>" + esc(description));
    }

    private static void usage(CommandSender sender, String syntax) {
        mm(sender, PREFIX + "<gray>Usage: <yellow>" + esc(syntax));
    }

    private static void ok(CommandSender sender, String message) {
        mm(sender, PREFIX + "<green>" + esc(message));
    }

    private static void warn(CommandSender sender, String message) {
        mm(sender, PREFIX + "<yellow>" + esc(message));
    }

    private static void error(CommandSender sender, String message) {
        mm(sender, PREFIX + "<red>" + esc(message));
    }

    private static void validationIssue(CommandSender sender, ValidationIssue issue) {
        // Compares by enum name, so any severity other than ERROR gets the warning colour.
        boolean error = "ERROR".equals(issue.severity().name());
        String severityColor = error ? "red" : "yellow";
        StringBuilder builder = new StringBuilder();
        // Prints the severity, followed only by the fields this issue fills in.
        builder.append("<dark_gray>- <").append(severityColor).append(">").append(issue.severity().name()).append("</")
                .append(severityColor).append(">");
        appendField(builder, "pack", issue.packId(), "white");
        appendField(builder, "file", issue.file(), "white");
        appendField(builder, "path", issue.path(), "yellow");
        appendField(builder, "schematic", issue.schematic(), "aqua");
        appendField(builder, "marker", issue.markerPosition(), "yellow");
        appendField(builder, "problem", issue.problem(), "white");
        appendField(builder, "suggestion", issue.suggestion(), "gray");
        mm(sender, builder.toString());
    }

    private static void appendField(StringBuilder builder, String label, String value, String color) {
        // Null or blank values are omitted, so a row shows only the information that was set.
        if (value == null || value.isBlank()) return;
        builder.append(" <dark_gray>| <gray>").append(label).append("=<").append(color).append(">")
                .append(esc(value)).append("</").append(color).append(">");
    }

    private static String stateBadge(String state) {
        // Shared by pack validity and instance states; any name not listed renders white.
        String color = switch (state) {
            case "VALID", "COMPLETED", "AUTO_EXPANDING", "EXPANDING", "CREATED" -> "green";
            case "CLOSING", "PAUSED" -> "yellow";
            case "INVALID", "BLOCKED", "FAILED" -> "red";
            default -> "white";
        };
        return "<" + color + ">" + esc(state) + "</" + color + ">";
    }

    private static void mm(CommandSender sender, String message) {
        // The text is parsed into a component here, so anything from outside must already have
        // passed through esc.
        sender.sendMessage(MINI.deserialize(message));
    }

    /**
     * Backslash is escaped first so the backslashes added for quote and angle bracket are not
     * doubled again. The < escape makes pack, instance and player-supplied text render literally
     * rather than as MiniMessage tags; a lone > opens no tag, and MiniMessage would show a
     * backslash before it. The quote escape is needed where text sits inside the single-quoted
     * click and hover arguments.
     */
    private static String esc(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\<");
    }
}
