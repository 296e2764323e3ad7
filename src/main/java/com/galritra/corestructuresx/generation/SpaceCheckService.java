/*
 * Tests a candidate box, grown by a padding, against the boxes of a structure's generated modules
 * and of its unfinished jobs, returning a text reason for the first hit. findOverlap checks
 * modules first and only then pending jobs, so a module conflict is reported even when a job also
 * overlaps.
 */
package com.galritra.corestructuresx.generation;

import com.galritra.corestructuresx.geometry.BoundingBox;
import com.galritra.corestructuresx.model.GeneratedModuleRecord;
import com.galritra.corestructuresx.model.JobRecord;
import com.galritra.corestructuresx.model.JobStatus;
import com.galritra.corestructuresx.model.StructureInstance;

import java.util.Optional;

public final class SpaceCheckService {
    public Optional<String> findOverlap(StructureInstance instance, BoundingBox candidate, int paddingBlocks) {
        Optional<String> moduleOverlap = findModuleOverlap(instance, candidate, paddingBlocks);
        if (moduleOverlap.isPresent()) {
            return moduleOverlap;
        }
        return findPendingJobOverlap(instance, candidate, paddingBlocks);
    }

    public Optional<String> findModuleOverlap(
            StructureInstance instance, BoundingBox candidate, int paddingBlocks) {
        return findModuleOverlap(instance, candidate, paddingBlocks, null);
    }

    public Optional<String> findModuleOverlap(
            StructureInstance instance, BoundingBox candidate, int paddingBlocks, String ignoredModuleInstanceId) {
        // Only the candidate is padded; the stored boxes are compared as they are.
        BoundingBox paddedCandidate = candidate.expand(paddingBlocks);
        for (GeneratedModuleRecord module : instance.generatedModules) {
            // Lets a caller test a module against the others without its own box counting as a
            // conflict; a null id skips nothing.
            if (ignoredModuleInstanceId != null && ignoredModuleInstanceId.equals(module.moduleInstanceId)) {
                continue;
            }
            // Records without a box cannot conflict and are ignored.
            if (module.boundingBox == null) {
                continue;
            }
            if (paddedCandidate.intersects(module.boundingBox.toBoundingBox())) {
                return Optional.of("bounding box overlaps " + module.moduleInstanceId);
            }
        }
        return Optional.empty();
    }

    public Optional<String> findPendingJobOverlap(
            StructureInstance instance, BoundingBox candidate, int paddingBlocks) {
        BoundingBox paddedCandidate = candidate.expand(paddingBlocks);
        for (JobRecord job : instance.jobs) {
            // Only queued, running or paused jobs reserve space; every other status is skipped.
            if (job.status != JobStatus.QUEUED
                    && job.status != JobStatus.RUNNING
                    && job.status != JobStatus.PAUSED) {
                continue;
            }
            if (job.boundingBox == null) {
                continue;
            }
            if (paddedCandidate.intersects(job.boundingBox.toBoundingBox())) {
                return Optional.of("bounding box overlaps pending job " + job.jobId);
            }
        }
        return Optional.empty();
    }
}
