/*
 * Result of loading all packs: packs keyed by id with one overall validation report; pack gives
 * empty for an absent id.
 */
package com.galritra.corestructuresx.pack;

import com.galritra.corestructuresx.validation.ValidationReport;

import java.util.Map;
import java.util.Optional;

public record LoadedPacks(Map<String, StructurePack> packs, ValidationReport validationReport) {

    public Optional<StructurePack> pack(String id) {
        return Optional.ofNullable(packs.get(id));
    }
}
