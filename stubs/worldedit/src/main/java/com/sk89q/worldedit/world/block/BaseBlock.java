// Stand-in for WorldEdit's API (not WorldEdit): a block state with its block entity data, if it has any.
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.util.concurrency.LazyReference;

import org.enginehub.linbus.tree.LinCompoundTag;

public class BaseBlock implements BlockStateHolder<BaseBlock> {
    private final String state;
    private final LazyReference<LinCompoundTag> nbt;

    /**
     * A state without a namespace gets "minecraft:", as WorldEdit reads it; nbt is null for a
     * block without a block entity.
     */
    public BaseBlock(String state, LinCompoundTag nbt) {
        this.state = state.contains(":") ? state : "minecraft:" + state;
        this.nbt = nbt == null ? null : LazyReference.computed(nbt);
    }

    @Override
    public BlockType getBlockType() {
        int bracket = state.indexOf('[');
        return new BlockType(bracket < 0 ? state : state.substring(0, bracket));
    }

    @Override
    public String getAsString() {
        return state;
    }

    public LazyReference<LinCompoundTag> getNbtReference() {
        return nbt;
    }
}
