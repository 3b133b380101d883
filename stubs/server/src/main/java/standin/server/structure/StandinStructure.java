// Stand-in for the host server: a loaded structure (size, palettes, blocks) that writes itself into a world.
package standin.server.structure;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.structure.Structure;
import org.bukkit.util.BlockVector;

import standin.server.block.BlockDatas;

final class StandinStructure implements Structure {
    record Entry(int x, int y, int z, int state) { }

    private final int sizeX, sizeY, sizeZ;
    private final List<BlockData[]> palettes;   // null cells: blocks the stand-in does not know
    private final List<Entry> blocks;

    StandinStructure(int sizeX, int sizeY, int sizeZ, List<BlockData[]> palettes, List<Entry> blocks) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.palettes = List.copyOf(palettes);
        this.blocks = List.copyOf(blocks);
    }

    @Override
    public BlockVector getSize() {
        return new BlockVector(sizeX, sizeY, sizeZ);
    }

    /**
     * Mirror first (LEFT_RIGHT: z to -z, FRONT_BACK: x to -x), then rotate about the origin (CLOCKWISE_90:
     * (x, z) to (-z, x)), then add the origin's block position; block data is mirrored and rotated the same way.
     * Palette -1 picks one at random. Entities are not kept, so includeEntities changes nothing.
     */
    @Override
    public void place(Location location, boolean includeEntities, StructureRotation rotation, Mirror mirror,
                      int palette, float integrity, Random random) {
        World world = location.getWorld();
        if (world == null) throw new IllegalArgumentException("Location has no world");
        if (palette < -1 || palette >= palettes.size()) throw new IllegalArgumentException("No palette " + palette);
        if (integrity < 0f || integrity > 1f) throw new IllegalArgumentException("Integrity must be between 0 and 1");
        Random rnd = random != null ? random : new Random();
        BlockData[] states = palettes.get(palette == -1 ? rnd.nextInt(palettes.size()) : palette);
        StructureRotation rot = rotation == null ? StructureRotation.NONE : rotation;
        Mirror mir = mirror == null ? Mirror.NONE : mirror;
        int ox = location.getBlockX(), oy = location.getBlockY(), oz = location.getBlockZ();

        for (Entry e : blocks) {
            BlockData data = states[e.state()];
            if (data == null || BlockDatas.materialOf(data) == Material.STRUCTURE_VOID) continue;
            if (integrity < 1f && rnd.nextFloat() >= integrity) continue;
            int x = e.x(), z = e.z();
            if (mir == Mirror.LEFT_RIGHT) z = -z;
            else if (mir == Mirror.FRONT_BACK) x = -x;
            int rx, rz;
            switch (rot) {
                case CLOCKWISE_90 -> { rx = -z; rz = x; }
                case CLOCKWISE_180 -> { rx = -x; rz = -z; }
                case COUNTERCLOCKWISE_90 -> { rx = z; rz = -x; }
                default -> { rx = x; rz = z; }
            }
            int y = oy + e.y();
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
            BlockData placed = BlockDatas.rotate(BlockDatas.mirror(data, mir), rot);
            world.getBlockAt(ox + rx, y, oz + rz).setBlockData(placed, false);
        }
    }
}
