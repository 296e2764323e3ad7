// Stand-in for WorldEdit's API (not WorldEdit): each getter gives WorldEdit's empty or zero value when the key is missing or of another type.
package com.sk89q.jnbt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

import org.enginehub.linbus.tree.LinCompoundTag;

public class CompoundTag extends Tag<Object, LinCompoundTag> {
    private final CompoundBinaryTag tag;

    CompoundTag(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    @Override
    public Map<String, Tag<?, ?>> getValue() {
        // Builds a new, modifiable map on each call, so changes to it never reach the tag, while
        // WorldEdit's map cannot be modified.
        Map<String, Tag<?, ?>> value = new LinkedHashMap<>();
        tag.keySet().forEach(key -> value.put(key, Tag.of(tag.get(key))));
        return value;
    }

    public byte[] getByteArray(String key) {
        return tag.get(key) instanceof ByteArrayBinaryTag value ? value.value() : new byte[0];
    }

    public short getShort(String key) {
        return tag.get(key) instanceof ShortBinaryTag value ? value.value() : 0;
    }

    public int getInt(String key) {
        return tag.get(key) instanceof IntBinaryTag value ? value.value() : 0;
    }

    public int[] getIntArray(String key) {
        return tag.get(key) instanceof IntArrayBinaryTag value ? value.value() : new int[0];
    }

    public String getString(String key) {
        return tag.get(key) instanceof StringBinaryTag value ? value.value() : "";
    }

    public List<? extends Tag<?, ?>> getList(String key) {
        return tag.get(key) instanceof ListBinaryTag list ? list.stream().map(Tag::of).toList() : List.of();
    }

    /**
     * Empty when the list's elements are not of the given type, as in WorldEdit.
     */
    public <T extends Tag<?, ?>> List<T> getList(String key, Class<T> type) {
        List<? extends Tag<?, ?>> list = getList(key);
        return list.stream().allMatch(type::isInstance) ? list.stream().map(type::cast).toList() : List.of();
    }
}
