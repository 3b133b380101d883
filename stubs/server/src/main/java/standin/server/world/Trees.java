// Stand-in for the host server: plain trees (a log trunk and a round crown of matching leaves) for generateTree.
package standin.server.world;

import java.util.EnumSet;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.TreeType;

final class Trees {
    private Trees() { }

    /** Cell access for a tree: get answers null where the tree may not write. */
    interface Cells {
        Material get(int x, int y, int z);
        void set(int x, int y, int z, Material material);
    }

    private static final Set<Material> GROUND = EnumSet.of(
            Material.GRASS_BLOCK, Material.DIRT, Material.COARSE_DIRT, Material.PODZOL, Material.ROOTED_DIRT,
            Material.MYCELIUM, Material.MOSS_BLOCK, Material.PALE_MOSS_BLOCK, Material.MUD, Material.FARMLAND);

    /** Air and thin plants may be replaced by a tree; liquids and solid blocks not. */
    static boolean replaceable(Material m) {
        if (m == null) return false;
        if (m.isAir()) return true;
        return !m.isSolid() && m != Material.WATER && m != Material.LAVA;
    }

    /** Places the tree with its trunk's lowest block at (x, y, z); false if the ground or the room is wrong. */
    static boolean grow(Cells cells, int minHeight, int maxHeight, int x, int y, int z, Random random, TreeType type) {
        if (type == null) type = TreeType.TREE;
        Material trunk;
        Material crown;
        switch (type) {
            case REDWOOD -> { trunk = Material.SPRUCE_LOG; crown = Material.SPRUCE_LEAVES; }
            case BIRCH, TALL_BIRCH -> { trunk = Material.BIRCH_LOG; crown = Material.BIRCH_LEAVES; }
            case JUNGLE, JUNGLE_BUSH -> { trunk = Material.JUNGLE_LOG; crown = Material.JUNGLE_LEAVES; }
            case ACACIA -> { trunk = Material.ACACIA_LOG; crown = Material.ACACIA_LEAVES; }
            case DARK_OAK -> { trunk = Material.DARK_OAK_LOG; crown = Material.DARK_OAK_LEAVES; }
            case MANGROVE -> { trunk = Material.MANGROVE_LOG; crown = Material.MANGROVE_LEAVES; }
            case CHERRY -> { trunk = Material.CHERRY_LOG; crown = Material.CHERRY_LEAVES; }
            case PALE_OAK -> { trunk = Material.PALE_OAK_LOG; crown = Material.PALE_OAK_LEAVES; }
            case AZALEA -> { trunk = Material.OAK_LOG; crown = Material.AZALEA_LEAVES; }
            case RED_MUSHROOM -> { trunk = Material.MUSHROOM_STEM; crown = Material.RED_MUSHROOM_BLOCK; }
            case BROWN_MUSHROOM -> { trunk = Material.MUSHROOM_STEM; crown = Material.BROWN_MUSHROOM_BLOCK; }
            default -> { trunk = Material.OAK_LOG; crown = Material.OAK_LEAVES; }
        }
        int height = 4 + (random == null ? 1 : random.nextInt(3));
        if (y - 1 < minHeight || y + height + 2 > maxHeight) return false;
        if (!GROUND.contains(cells.get(x, y - 1, z))) return false;
        for (int dy = 0; dy < height; dy++) {
            if (!replaceable(cells.get(x, y + dy, z))) return false;
        }
        for (int dy = 0; dy < height; dy++) cells.set(x, y + dy, z, trunk);
        // A round crown of radius 2 around the trunk's top.
        int top = y + height - 1;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx * dx + dy * dy + dz * dz > 5) continue;
                    if (dx == 0 && dz == 0 && dy <= 0) continue;
                    int cy = top + dy;
                    if (cy < minHeight || cy >= maxHeight) continue;
                    Material here = cells.get(x + dx, cy, z + dz);
                    if (here != null && replaceable(here)) cells.set(x + dx, cy, z + dz, crown);
                }
            }
        }
        return true;
    }
}
