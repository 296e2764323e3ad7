// Stand-in for WorldEdit's API (not WorldEdit): an NBT tag of the old jnbt API, read by adventure-nbt underneath.
package com.sk89q.jnbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

import org.enginehub.linbus.tree.LinTag;

public abstract class Tag<V, LT extends LinTag<? extends V>> {
    public abstract V getValue();

    /**
     * A compound stays a CompoundTag; any other tag holds its Java value: a boxed number, a
     * String, an array, or a List of tags.
     */
    static Tag<?, ?> of(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag compound) {
            return new CompoundTag(compound);
        }
        // Every non-compound tag becomes one ValueTag, unlike WorldEdit, which gives each type its
        // own subclass such as IntTag or ListTag.
        Object value;
        if (tag instanceof ListBinaryTag list) {
            value = list.stream().map(Tag::of).toList();
        } else if (tag instanceof StringBinaryTag string) {
            value = string.value();
        } else if (tag instanceof ByteArrayBinaryTag bytes) {
            value = bytes.value();
        } else if (tag instanceof IntArrayBinaryTag ints) {
            value = ints.value();
        } else if (tag instanceof LongArrayBinaryTag longs) {
            value = longs.value();
        } else if (tag instanceof IntBinaryTag number) {
            value = number.value();
        } else if (tag instanceof ShortBinaryTag number) {
            value = number.value();
        } else if (tag instanceof ByteBinaryTag number) {
            value = number.value();
        } else if (tag instanceof LongBinaryTag number) {
            value = number.value();
        } else if (tag instanceof NumberBinaryTag number) {
            // Float tags come out as Double here, while WorldEdit's FloatTag gives a Float.
            value = number.doubleValue();
        } else {
            value = null;
        }
        return new ValueTag(value);
    }

    private static final class ValueTag extends Tag<Object, LinTag<Object>> {
        private final Object value;

        private ValueTag(Object value) {
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }
    }
}
