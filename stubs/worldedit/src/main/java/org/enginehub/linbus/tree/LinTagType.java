// Stand-in for WorldEdit's API (not WorldEdit): a tag type, which here also turns an adventure-nbt tag of that type into its linbus form.
package org.enginehub.linbus.tree;

import java.util.function.Function;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public final class LinTagType<T extends LinTag<?>> {
    private static final LinTagType<LinStringTag> STRING = new LinTagType<>(tag -> tag instanceof StringBinaryTag string ? new LinStringTag(string.value()) : null);
    private static final LinTagType<LinCompoundTag> COMPOUND = new LinTagType<>(tag -> tag instanceof CompoundBinaryTag compound ? new LinCompoundTag(compound) : null);

    private final Function<BinaryTag, T> converter;

    private LinTagType(Function<BinaryTag, T> converter) {
        this.converter = converter;
    }

    public static LinTagType<LinStringTag> stringTag() {
        return STRING;
    }

    public static LinTagType<LinCompoundTag> compoundTag() {
        return COMPOUND;
    }

    /**
     * Null when the tag is missing or of another type.
     */
    T convert(BinaryTag tag) {
        return tag == null ? null : converter.apply(tag);
    }
}
