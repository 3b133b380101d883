// Stand-in for the host server: a block position in the in-memory world; reads and writes go to its chunk.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

import standin.server.block.BlockDatas;

public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public void setType(Material type) { world.setTypeAt(x, y, z, type, null); }
    /** Physics are not simulated, so applyPhysics changes nothing. */
    @Override public void setType(Material type, boolean applyPhysics) { setType(type); }

    /** The block data set on this block, or its material's default. */
    @Override
    public BlockData getBlockData() {
        BlockData data = world.explicitDataAt(x, y, z);
        return data != null ? data : BlockDatas.of(getType());
    }

    /**
     * applyPhysics is ignored here too, unlike the server, which updates neighbouring blocks when
     * it is true.
     */
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (data == null) throw new IllegalArgumentException("block data is null");
        world.setTypeAt(x, y, z, BlockDatas.materialOf(data), data);
    }

    @Override
    public BlockState getState() {
        getType(); // loads the chunk as any other access does
        return world.stateAt(x, y, z);
    }

    @Override
    public boolean isLiquid() {
        Material m = getType();
        return m == Material.WATER || m == Material.LAVA;
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new StandinBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return ((x * 31 + y) * 31 + z) * 31 + world.hashCode(); }

    @Override
    public String toString() { return "StandinBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
