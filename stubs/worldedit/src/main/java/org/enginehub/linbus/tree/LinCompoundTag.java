// Stand-in for WorldEdit's API (not WorldEdit): a compound read by adventure-nbt, such as a sign's block entity data.
package org.enginehub.linbus.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public final class LinCompoundTag extends LinTag<Map<String, ? extends LinTag<?>>> {
    private final CompoundBinaryTag tag;

    public LinCompoundTag(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    /**
     * Null when the key is missing or holds another type, as in linbus.
     */
    public <T extends LinTag<?>> T findTag(String name, LinTagType<T> type) {
        return type.convert(tag.get(name));
    }

    /**
     * Null when the key is missing, is not a list, or holds elements of another type.
     */
    public <T extends LinTag<?>> LinListTag<T> findListTag(String name, LinTagType<T> elementType) {
        if (!(tag.get(name) instanceof ListBinaryTag list)) {
            return null;
        }
        List<T> elements = new ArrayList<>();
        for (BinaryTag element : list) {
            T converted = elementType.convert(element);
            if (converted == null) {
                return null;
            }
            elements.add(converted);
        }
        return new LinListTag<>(elements);
    }
}
