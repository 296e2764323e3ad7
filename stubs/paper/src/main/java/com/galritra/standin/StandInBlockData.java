// Part of the stand-in for Paper (not Paper): block states as Minecraft writes them, such as
// "minecraft:oak_wall_sign[facing=north,waterlogged=false]".
package com.galritra.standin;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Rotatable;

/**
 * Keeps every property of the state, so getAsString gives it back. Which of Directional,
 * Rotatable, Orientable and MultipleFacing a block data is follows from its properties, as in
 * Minecraft, where only blocks with those properties have those interfaces.
 */
class StandInBlockData implements BlockData {
    /** Each block's properties with their default values; a property not listed is unknown. */
    private static final Map<Material, String> DEFAULTS = new EnumMap<>(Map.of(
            Material.GRASS_BLOCK, "snowy=false",
            Material.OAK_LOG, "axis=y",
            Material.OAK_STAIRS, "facing=north,half=bottom,shape=straight,waterlogged=false",
            Material.OAK_FENCE, "east=false,north=false,south=false,waterlogged=false,west=false",
            Material.GLASS_PANE, "east=false,north=false,south=false,waterlogged=false,west=false",
            Material.WALL_TORCH, "facing=north",
            Material.OAK_SIGN, "rotation=0,waterlogged=false",
            Material.OAK_WALL_SIGN, "facing=north,waterlogged=false"));
    /** Rotation 0 is SOUTH and each step turns a sixteenth clockwise, as in Minecraft. */
    private static final List<BlockFace> ROTATIONS = List.of(
            BlockFace.SOUTH, BlockFace.SOUTH_SOUTH_WEST, BlockFace.SOUTH_WEST, BlockFace.WEST_SOUTH_WEST,
            BlockFace.WEST, BlockFace.WEST_NORTH_WEST, BlockFace.NORTH_WEST, BlockFace.NORTH_NORTH_WEST,
            BlockFace.NORTH, BlockFace.NORTH_NORTH_EAST, BlockFace.NORTH_EAST, BlockFace.EAST_NORTH_EAST,
            BlockFace.EAST, BlockFace.EAST_SOUTH_EAST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_SOUTH_EAST);
    private static final Set<BlockFace> SIDES = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);

    final Material material;
    final TreeMap<String, String> properties;

    private StandInBlockData(Material material, TreeMap<String, String> properties) {
        this.material = material;
        this.properties = properties;
    }

    static BlockData of(Material material) {
        return create(material, properties(DEFAULTS.getOrDefault(material, "")));
    }

    /**
     * As in Paper, an unknown block, a non-block material, an unknown property or a bad value
     * throws IllegalArgumentException; properties left out keep their defaults.
     */
    static BlockData parse(String state) {
        int bracket = state.indexOf('[');
        String name = bracket < 0 ? state : state.substring(0, bracket);
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock() || (bracket >= 0 && !state.endsWith("]"))) {
            throw new IllegalArgumentException("Could not parse data: " + state);
        }
        // A block missing from DEFAULTS has no properties here, so any bracketed property on it,
        // such as chest[facing=east], is refused, whereas Paper knows the properties of every
        // block.
        TreeMap<String, String> properties = properties(DEFAULTS.getOrDefault(material, ""));
        if (bracket >= 0) {
            for (Map.Entry<String, String> given : properties(state.substring(bracket + 1, state.length() - 1)).entrySet()) {
                String defaultValue = properties.get(given.getKey());
                if (defaultValue == null || !validValue(given.getKey(), given.getValue(), defaultValue)) {
                    throw new IllegalArgumentException("Could not parse data: " + state);
                }
                properties.put(given.getKey(), given.getValue());
            }
        }
        return create(material, properties);
    }

    private static TreeMap<String, String> properties(String text) {
        TreeMap<String, String> properties = new TreeMap<>();
        for (String pair : text.split(",")) {
            if (pair.isBlank()) {
                continue;
            }
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length != 2) {
                throw new IllegalArgumentException("Could not parse property: " + pair);
            }
            properties.put(keyValue[0].trim().toLowerCase(Locale.ROOT), keyValue[1].trim().toLowerCase(Locale.ROOT));
        }
        return properties;
    }

    private static boolean validValue(String key, String value, String defaultValue) {
        return switch (key) {
            // facing accepts up and down for every block, so oak_stairs[facing=up] parses here,
            // whereas Paper throws IllegalArgumentException because stairs only face the four
            // sides.
            case "facing" -> value.matches("north|east|south|west|up|down");
            case "rotation" -> value.matches("1[0-5]|[0-9]");
            case "axis" -> value.matches("[xyz]");
            // Any value is accepted for a property whose default is not true or false, so
            // half=sideways parses here, whereas Paper throws IllegalArgumentException.
            default -> !defaultValue.matches("true|false") || value.matches("true|false");
        };
    }

    private static StandInBlockData create(Material material, TreeMap<String, String> properties) {
        if (properties.containsKey("facing")) {
            return new DirectionalData(material, properties);
        }
        if (properties.containsKey("rotation")) {
            return new RotatableData(material, properties);
        }
        if (properties.containsKey("axis")) {
            return new OrientableData(material, properties);
        }
        if (properties.containsKey("north")) {
            return new MultipleFacingData(material, properties);
        }
        return new StandInBlockData(material, properties);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        String name = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        if (properties.isEmpty()) {
            return name;
        }
        StringBuilder builder = new StringBuilder(name).append('[');
        properties.forEach((key, value) -> builder.append(key).append('=').append(value).append(','));
        builder.setCharAt(builder.length() - 1, ']');
        return builder.toString();
    }

    @Override
    public BlockData clone() {
        return create(material, new TreeMap<>(properties));
    }

    private static final class DirectionalData extends StandInBlockData implements Directional {
        private DirectionalData(Material material, TreeMap<String, String> properties) {
            super(material, properties);
        }

        @Override
        public BlockFace getFacing() {
            return BlockFace.valueOf(properties.get("facing").toUpperCase(Locale.ROOT));
        }

        @Override
        public void setFacing(BlockFace facing) {
            // Any face is stored without a check, such as UP on stairs or NORTH_EAST, whereas
            // Paper throws IllegalArgumentException for a face the block cannot have.
            properties.put("facing", facing.name().toLowerCase(Locale.ROOT));
        }
    }

    private static final class RotatableData extends StandInBlockData implements Rotatable {
        private RotatableData(Material material, TreeMap<String, String> properties) {
            super(material, properties);
        }

        @Override
        public BlockFace getRotation() {
            return ROTATIONS.get(Integer.parseInt(properties.get("rotation")));
        }

        @Override
        public void setRotation(BlockFace rotation) {
            if (!ROTATIONS.contains(rotation)) {
                throw new IllegalArgumentException("Illegal rotation " + rotation);
            }
            properties.put("rotation", Integer.toString(ROTATIONS.indexOf(rotation)));
        }
    }

    private static final class OrientableData extends StandInBlockData implements Orientable {
        private OrientableData(Material material, TreeMap<String, String> properties) {
            super(material, properties);
        }

        @Override
        public Axis getAxis() {
            return Axis.valueOf(properties.get("axis").toUpperCase(Locale.ROOT));
        }

        @Override
        public void setAxis(Axis axis) {
            properties.put("axis", axis.name().toLowerCase(Locale.ROOT));
        }

        @Override
        public Set<Axis> getAxes() {
            return EnumSet.allOf(Axis.class);
        }
    }

    private static final class MultipleFacingData extends StandInBlockData implements MultipleFacing {
        private MultipleFacingData(Material material, TreeMap<String, String> properties) {
            super(material, properties);
        }

        @Override
        public void setFace(BlockFace face, boolean has) {
            if (!SIDES.contains(face)) {
                throw new IllegalArgumentException("Illegal face " + face);
            }
            properties.put(face.name().toLowerCase(Locale.ROOT), Boolean.toString(has));
        }

        @Override
        public Set<BlockFace> getFaces() {
            Set<BlockFace> faces = EnumSet.noneOf(BlockFace.class);
            SIDES.stream().filter(face -> "true".equals(properties.get(face.name().toLowerCase(Locale.ROOT)))).forEach(faces::add);
            return faces;
        }

        @Override
        public Set<BlockFace> getAllowedFaces() {
            return EnumSet.copyOf(SIDES);
        }
    }
}
