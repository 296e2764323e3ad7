/*
 * Stores each StructureInstance as its own pretty-printed JSON file in one folder, named after the
 * instance's instanceId. loadAll lists the folder and reads every .json file in sorted order
 * through loadOne. loadOne skips any file that fails to parse or lacks an instanceId, and passes
 * the rest through recoverInterruptedState before keying them by instanceId. That recovery step
 * fills null lists and settles jobs and connectors left mid-operation by a restart. save
 * overwrites one instance's file, and saveAll saves many, logging each failure without stopping.
 */
package com.galritra.corestructuresx.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galritra.corestructuresx.model.ConnectorRecord;
import com.galritra.corestructuresx.model.ConnectorState;
import com.galritra.corestructuresx.model.InstanceState;
import com.galritra.corestructuresx.model.JobRecord;
import com.galritra.corestructuresx.model.JobStatus;
import com.galritra.corestructuresx.model.StructureInstance;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

public final class InstanceStorage {
    private final Path folder;
    /**
     * HTML escaping is disabled so characters such as < and > stay literal in the saved files.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Logger logger;

    public InstanceStorage(Path folder, Logger logger) {
        this.folder = folder;
        this.logger = logger;
    }

    /**
     * Never throws; if the folder cannot be created or listed, the warning is logged and the map
     * holds whatever was loaded before the error, possibly nothing.
     */
    public Map<String, StructureInstance> loadAll() {
        Map<String, StructureInstance> instances = new LinkedHashMap<>();
        try {
            Files.createDirectories(folder);
            try (Stream<Path> stream = Files.list(folder)) {
                // Sorting by path fixes the load order and the map's iteration order; if two files
                // share an instanceId, the later file's instance replaces the earlier one.
                for (Path file : stream.filter(path -> path.getFileName().toString().endsWith(".json")).sorted().toList()) {
                    loadOne(file, instances);
                }
            }
        } catch (IOException ex) {
            logger.warning("Failed to load CoreStructuresX instances: " + ex.getMessage());
        }
        return instances;
    }

    public void save(StructureInstance instance) throws IOException {
        Files.createDirectories(folder);
        // The file name comes only from instanceId, so saving the same instance again overwrites
        // its previous file.
        Path file = folder.resolve(instance.instanceId + ".json");
        try (Writer writer = Files.newBufferedWriter(file)) {
            gson.toJson(instance, writer);
        }
    }

    /**
     * Each instance is saved independently; one IOException is logged and the loop moves on to the
     * next.
     */
    public void saveAll(Iterable<StructureInstance> instances) {
        for (StructureInstance instance : instances) {
            try {
                save(instance);
            } catch (IOException ex) {
                logger.warning("Failed to save instance " + instance.instanceId + ": " + ex.getMessage());
            }
        }
    }

    private void loadOne(Path file, Map<String, StructureInstance> instances) {
        try (Reader reader = Files.newBufferedReader(file)) {
            StructureInstance instance = gson.fromJson(reader, StructureInstance.class);
            if (instance == null || instance.instanceId == null || instance.instanceId.isBlank()) {
                logger.warning("Failed to load instance " + file.getFileName() + ": missing instanceId.");
                return;
            }
            recoverInterruptedState(instance);
            instances.put(instance.instanceId, instance);
        } catch (Exception ex) {
            logger.warning("Failed to load instance " + file.getFileName() + ": invalid JSON. " + ex.getMessage());
        }
    }

    private void recoverInterruptedState(StructureInstance instance) {
        // Lists missing from older or hand-edited JSON become empty, so the loops below and later
        // callers need no null checks.
        if (instance.generatedModules == null) instance.generatedModules = new ArrayList<>();
        if (instance.connectors == null) instance.connectors = new ArrayList<>();
        if (instance.commands == null) instance.commands = new ArrayList<>();
        if (instance.triggers == null) instance.triggers = new ArrayList<>();
        if (instance.jobs == null) instance.jobs = new ArrayList<>();
        // This must be computed before the loop below, which turns these statuses into FAILED;
        // checking afterwards would always give false.
        boolean activeJobExists = instance.jobs.stream().anyMatch(job -> job.status == JobStatus.QUEUED || job.status == JobStatus.RUNNING || job.status == JobStatus.PAUSED);
        for (JobRecord job : instance.jobs) {
            if (job.status == JobStatus.RUNNING || job.status == JobStatus.QUEUED || job.status == JobStatus.PAUSED) {
                job.status = JobStatus.FAILED;
                job.failureReason = "Recovered after restart before paste job could complete; admin should retry or inspect.";
            }
        }
        for (ConnectorRecord connector : instance.connectors) {
            // Example: a RUNNING job plus a PROCESSING connector gives a FAILED job, a BLOCKED
            // connector and a BLOCKED instance; with no queued, running or paused job, the
            // connector simply reopens.
            if (connector.state == ConnectorState.PROCESSING && activeJobExists) {
                connector.state = ConnectorState.BLOCKED;
                connector.blockedReason = "Connector was PROCESSING during restart and its job was marked failed for safe recovery.";
            } else if (connector.state == ConnectorState.PROCESSING) {
                connector.state = ConnectorState.OPEN;
            }
        }
        // Connectors already BLOCKED in the file also trigger this; a FAILED instance keeps its
        // state, and an existing blockedReason is kept.
        if (instance.connectors.stream().anyMatch(connector -> connector.state == ConnectorState.BLOCKED) && instance.state != InstanceState.FAILED) {
            instance.state = InstanceState.BLOCKED;
            if (instance.blockedReason == null || instance.blockedReason.isBlank()) {
                instance.blockedReason = "Recovered blocked connector after restart.";
            }
        }
    }
}
