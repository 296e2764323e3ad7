/*
 * Mutable record of one pasted module: its instance id, schematic, group, paste origin, rotation
 * and bounding box.
 */
package com.galritra.corestructuresx.model;

import com.galritra.corestructuresx.geometry.Rotation;

public final class GeneratedModuleRecord {
    public String moduleInstanceId;
    public String schematic;
    public String group;
    public PositionRecord pasteOrigin;
    public Rotation rotation;
    public BoxRecord boundingBox;

    /**
     * Leaves every field null; the six-argument constructor sets them all at once.
     */
    public GeneratedModuleRecord() {
    }

    public GeneratedModuleRecord(String moduleInstanceId, String schematic, String group, PositionRecord pasteOrigin, Rotation rotation, BoxRecord boundingBox) {
        this.moduleInstanceId = moduleInstanceId;
        this.schematic = schematic;
        this.group = group;
        this.pasteOrigin = pasteOrigin;
        this.rotation = rotation;
        this.boundingBox = boundingBox;
    }
}
