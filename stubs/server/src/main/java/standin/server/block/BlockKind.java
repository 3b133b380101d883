// Stand-in for the host server: which BlockData sub-interfaces and default properties a material has.
package standin.server.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.bukkit.block.data.type.GlowLichen;
import org.bukkit.block.data.type.PinkPetals;
import org.bukkit.block.data.type.PointedDripstone;
import org.bukkit.block.data.type.SculkShrieker;
import org.bukkit.block.data.type.SculkVein;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

/** The plain table: a material's interfaces, default properties, allowed facings, faces, axes and maximum age. */
final class BlockKind {
    static final Set<BlockFace> HORIZONTAL = Collections.unmodifiableSet(
            EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST));
    static final Set<BlockFace> ALL = Collections.unmodifiableSet(EnumSet.allOf(BlockFace.class));
    private static final Set<BlockFace> NO_DOWN = Collections.unmodifiableSet(
            EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP));

    private static final Map<Material, BlockKind> KINDS = new EnumMap<>(Material.class);

    final Class<?>[] interfaces;
    final Map<String, String> defaults;   // sorted by key
    final Set<BlockFace> facings;         // Directional: allowed facing values
    final Set<BlockFace> faces;           // MultipleFacing: allowed faces
    final Set<Axis> axes;                 // Orientable: allowed axes
    final int maxAge;
    final int maxFlowers;

    private BlockKind(Builder b) {
        List<Class<?>> list = new ArrayList<>(b.interfaces);
        if (list.isEmpty()) list.add(BlockData.class);
        this.interfaces = list.toArray(new Class<?>[0]);
        this.defaults = Collections.unmodifiableMap(new TreeMap<>(b.defaults));
        this.facings = b.facings;
        this.faces = b.faces;
        this.axes = b.axes;
        this.maxAge = b.maxAge;
        this.maxFlowers = b.maxFlowers;
    }

    boolean is(Class<?> type) {
        for (Class<?> c : interfaces) if (type.isAssignableFrom(c)) return true;
        return false;
    }

    static synchronized BlockKind of(Material m) {
        return KINDS.computeIfAbsent(m, BlockKind::build);
    }

    private static BlockKind build(Material m) {
        String n = m.name();
        Builder b = new Builder();
        if (n.endsWith("_STAIRS")) {
            b.add(Stairs.class).facing(HORIZONTAL, "north").set("half", "bottom").set("shape", "straight").wet();
        } else if (n.endsWith("_SLAB")) {
            b.add(Slab.class).set("type", "bottom").wet();
        } else if (n.endsWith("_TRAPDOOR")) {
            // Trapdoors, doors, gates and beds get only generic interfaces such as Directional and
            // Bisected here, and chests get only Directional, whereas in the game these blocks
            // have their own data types (TrapDoor, Door, Gate, Bed, Chest) with matching
            // accessors.
            b.add(Directional.class).add(Bisected.class).facing(HORIZONTAL, "north").set("half", "bottom")
                    .set("open", "false").set("powered", "false").wet();
        } else if (n.endsWith("_DOOR")) {
            b.add(Directional.class).add(Bisected.class).facing(HORIZONTAL, "north").set("half", "lower")
                    .set("hinge", "left").set("open", "false").set("powered", "false");
        } else if (n.endsWith("_FENCE_GATE")) {
            b.add(Directional.class).facing(HORIZONTAL, "north").set("in_wall", "false").set("open", "false")
                    .set("powered", "false");
        } else if (n.endsWith("_FENCE") || n.endsWith("GLASS_PANE")) {
            b.add(MultipleFacing.class).faces(HORIZONTAL, "false").wet();
        } else if (n.endsWith("_BED")) {
            b.add(Directional.class).facing(HORIZONTAL, "north").set("occupied", "false").set("part", "foot");
        } else if (n.endsWith("_GLAZED_TERRACOTTA")) {
            b.add(Directional.class).facing(HORIZONTAL, "north");
        } else if (n.endsWith("_LOG") || n.endsWith("_WOOD") || m == Material.BASALT || m == Material.HAY_BLOCK
                || m == Material.BAMBOO_BLOCK || m == Material.DEEPSLATE || m == Material.MUDDY_MANGROVE_ROOTS
                || m == Material.PEARLESCENT_FROGLIGHT || m == Material.CREAKING_HEART) {
            b.add(Orientable.class).axes(EnumSet.allOf(Axis.class), "y");
        } else if (m == Material.NETHER_PORTAL) {
            b.add(Orientable.class).axes(EnumSet.of(Axis.X, Axis.Z), "x");
        } else if (n.endsWith("_MUSHROOM_BLOCK") || m == Material.MUSHROOM_STEM) {
            b.add(MultipleFacing.class).faces(ALL, "true");
        } else {
            switch (m) {
                case LADDER, WALL_TORCH -> b.add(Directional.class).facing(HORIZONTAL, "north").wetIf(m == Material.LADDER);
                case FURNACE, BLAST_FURNACE, SMOKER -> b.add(Directional.class).facing(HORIZONTAL, "north").set("lit", "false");
                case CHEST -> b.add(Directional.class).facing(HORIZONTAL, "north").set("type", "single").wet();
                case LECTERN -> b.add(Directional.class).facing(HORIZONTAL, "north").set("has_book", "false").set("powered", "false");
                case BARREL -> b.add(Directional.class).facing(ALL, "north").set("open", "false");
                case CARVED_PUMPKIN, JACK_O_LANTERN, LOOM, STONECUTTER, ANVIL ->
                        b.add(Directional.class).facing(HORIZONTAL, "north");
                case GRINDSTONE -> b.add(Directional.class).facing(HORIZONTAL, "north").set("face", "wall");
                case BELL -> b.add(Directional.class).facing(HORIZONTAL, "north").set("attachment", "floor").set("powered", "false");
                case CAMPFIRE -> b.add(Directional.class).facing(HORIZONTAL, "north").set("lit", "true").set("signal_fire", "false").wet();
                case END_PORTAL_FRAME -> b.add(Directional.class).facing(HORIZONTAL, "north").set("eye", "false");
                case BIG_DRIPLEAF -> b.add(Directional.class).facing(HORIZONTAL, "north").set("tilt", "none").wet();
                case DECORATED_POT -> b.add(Directional.class).facing(HORIZONTAL, "north").set("cracked", "false").wet();
                case AMETHYST_CLUSTER -> b.add(Directional.class).facing(ALL, "up").wet();
                case LEAF_LITTER -> b.add(Directional.class).facing(HORIZONTAL, "north").set("segment_amount", "1");
                case SMALL_DRIPLEAF -> b.add(Directional.class).add(Bisected.class).facing(HORIZONTAL, "north").set("half", "lower").wet();
                case TALL_GRASS, LARGE_FERN, SUNFLOWER, LILAC, ROSE_BUSH, PEONY, TALL_SEAGRASS ->
                        b.add(Bisected.class).set("half", "lower");
                case PINK_PETALS, WILDFLOWERS -> {
                    b.add(PinkPetals.class).facing(HORIZONTAL, "north").set("flower_amount", "1");
                    b.maxFlowers = 4;
                }
                case GLOW_LICHEN -> b.add(GlowLichen.class).faces(ALL, "false").wet();
                case SCULK_VEIN -> b.add(SculkVein.class).faces(ALL, "false").wet();
                case VINE -> b.add(MultipleFacing.class).faces(NO_DOWN, "false");
                case FIRE -> b.add(Ageable.class).add(MultipleFacing.class).age(15).faces(NO_DOWN, "false");
                case BAMBOO -> b.add(Bamboo.class).age(1).set("leaves", "none").set("stage", "0");
                case POINTED_DRIPSTONE -> b.add(PointedDripstone.class).set("thickness", "tip").set("vertical_direction", "up").wet();
                case WHEAT, CARROTS, POTATOES -> b.add(Ageable.class).age(7);
                case SWEET_BERRY_BUSH -> b.add(Ageable.class).age(3);
                case SUGAR_CANE, CACTUS -> b.add(Ageable.class).age(15);
                case KELP -> b.add(Ageable.class).age(25);
                case CAVE_VINES -> b.add(Ageable.class).add(CaveVinesPlant.class).age(25).set("berries", "false");
                case CAVE_VINES_PLANT -> b.add(CaveVinesPlant.class).set("berries", "false");
                case SCULK_SHRIEKER -> b.add(SculkShrieker.class).set("can_summon", "false").set("shrieking", "false").wet();
                // Every material not matched above, including walls, LANTERN, BEETROOTS and
                // REDSTONE_WIRE, ends up as plain BlockData with no properties, whereas in the
                // game these blocks carry properties such as up, hanging, age and power.
                default -> { }
            }
        }
        return new BlockKind(b);
    }

    private static final class Builder {
        final List<Class<?>> interfaces = new ArrayList<>();
        final Map<String, String> defaults = new TreeMap<>();
        Set<BlockFace> facings = Collections.emptySet();
        Set<BlockFace> faces = Collections.emptySet();
        Set<Axis> axes = Collections.emptySet();
        int maxAge = -1;
        int maxFlowers = 0;

        Builder add(Class<?> type) { interfaces.add(type); return this; }
        Builder set(String key, String value) { defaults.put(key, value); return this; }
        Builder wet() { return set("waterlogged", "false"); }
        Builder wetIf(boolean yes) { return yes ? wet() : this; }
        Builder age(int max) { maxAge = max; return set("age", "0"); }

        Builder facing(Set<BlockFace> allowed, String initial) {
            facings = allowed;
            return set("facing", initial);
        }

        Builder faces(Set<BlockFace> allowed, String initial) {
            faces = allowed;
            for (BlockFace f : allowed) set(BlockDatas.lower(f.name()), initial);
            return this;
        }

        Builder axes(Set<Axis> allowed, String initial) {
            axes = Collections.unmodifiableSet(allowed);
            return set("axis", initial);
        }
    }
}
