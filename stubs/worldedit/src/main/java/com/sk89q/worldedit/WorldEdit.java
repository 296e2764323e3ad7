// Stand-in for WorldEdit's API (not WorldEdit): present so that the plugin's check for WorldEdit's API finds the class.
package com.sk89q.worldedit;

public final class WorldEdit {
    private WorldEdit() {
    }
}
