// Stand-in for WorldEdit's API (not WorldEdit): WorldEdit's legacy sign block, which its schematic readers no longer create.
package com.sk89q.worldedit.blocks;

import com.sk89q.worldedit.world.block.BaseBlock;

public class SignBlock extends BaseBlock {
    private final String[] text;

    public SignBlock(String state, String[] text) {
        super(state, null);
        this.text = text;
    }

    public String[] getText() {
        return text;
    }
}
