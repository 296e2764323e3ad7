/*
 * Field-based form of a bounding box as two position records, convertible to and from the geometry
 * BoundingBox type.
 */
package com.galritra.corestructuresx.model;

import com.galritra.corestructuresx.geometry.BoundingBox;

public final class BoxRecord {
    public PositionRecord min;
    public PositionRecord max;

    public BoxRecord() {
    }

    public BoxRecord(PositionRecord min, PositionRecord max) {
        this.min = min;
        this.max = max;
    }

    public static BoxRecord from(BoundingBox box) {
        return new BoxRecord(PositionRecord.from(box.min()), PositionRecord.from(box.max()));
    }

    /**
     * Both corners must be set first; after the no-argument constructor, min and max are null and
     * this throws NullPointerException.
     */
    public BoundingBox toBoundingBox() {
        return new BoundingBox(min.toBlockPos(), max.toBlockPos());
    }
}
