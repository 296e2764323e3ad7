/*
 * Generation modes, held by StructureInstance.mode and StructureSettings.generationMode: automatic
 * or player proximity.
 */
package com.galritra.corestructuresx.model;

public enum GenerationMode {
    AUTOMATIC,
    PLAYER_PROXIMITY
}
