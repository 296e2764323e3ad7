/*
 * Pastes a precomputed list of blocks into a world a bounded number per call, using the job
 * record's placed count as the cursor into the list, and reports completion once through the
 * callback. Progress milestones come from the same record and are throttled so each tens value is
 * returned at most once.
 */
package com.galritra.corestructuresx.generation;

import com.galritra.corestructuresx.model.JobRecord;
import com.galritra.corestructuresx.model.JobStatus;
import com.galritra.corestructuresx.schematic.PasteBlock;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.World;

public final class ActivePasteJob {
    private final World world;
    private final JobRecord record;
    private final List<PasteBlock> blocks;
    private final Consumer<JobRecord> completionCallback;
    /**
     * Highest milestone already returned by nextProgressMilestone; starting at zero makes ten the
     * first reportable value.
     */
    private int lastReportedProgress = 0;

    public ActivePasteJob(World world, JobRecord record, List<PasteBlock> blocks, Consumer<JobRecord> completionCallback) {
        this.world = world;
        this.record = record;
        this.blocks = blocks;
        this.completionCallback = completionCallback;
    }

    public JobRecord record() {
        return record;
    }

    public int nextProgressMilestone() {
        if (record.totalBlockCount <= 0 || record.placedBlockCount <= 0) {
            return -1;
        }
        // Long arithmetic keeps the count times 100 from overflowing; 37 of 100 gives 37, rounded
        // down to 30, and anything from 90% up reports 90.
        int percent = (int) ((record.placedBlockCount * 100L) / record.totalBlockCount);
        int milestone = Math.min(90, (percent / 10) * 10);
        if (milestone < 10 || milestone <= lastReportedProgress) {
            return -1;
        }
        lastReportedProgress = milestone;
        return milestone;
    }

    public void tick(int blocksPerTick) {
        if (record.status == JobStatus.QUEUED) {
            record.status = JobStatus.RUNNING;
        }
        if (record.status != JobStatus.RUNNING) {
            return;
        }
        int placed = 0;
        // The placed count doubles as the list index, so each tick resumes at the next unplaced
        // block.
        while (record.placedBlockCount < blocks.size() && placed < blocksPerTick) {
            PasteBlock pasteBlock = blocks.get(record.placedBlockCount);
            world.getBlockAt(pasteBlock.worldPosition().x(), pasteBlock.worldPosition().y(), pasteBlock.worldPosition().z())
                    .setBlockData(pasteBlock.blockData(), false);
            record.placedBlockCount++;
            placed++;
        }
        // An empty block list completes on its first tick; afterwards status is no longer RUNNING,
        // so later ticks return early and the callback fires once.
        if (record.placedBlockCount >= blocks.size()) {
            record.status = JobStatus.COMPLETED;
            completionCallback.accept(record);
        }
    }
}
