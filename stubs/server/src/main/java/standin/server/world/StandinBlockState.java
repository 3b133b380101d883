// Stand-in for the host server: a snapshot of one block (material and block data) that update() writes back.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public class StandinBlockState implements BlockState {
    final StandinWorld world;
    final int x;
    final int y;
    final int z;
    private final Material type;
    private final BlockData data;

    StandinBlockState(StandinWorld world, int x, int y, int z, Material type, BlockData data) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
        this.data = data;
    }

    public Material getType() { return type; }
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override public boolean update(boolean force) { return update(force, true); }

    /** Writes the snapshot back; without force, only while the block still has the snapshot's material. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && world.rawTypeAt(x, y, z) != type) return false;
        world.rawSet(x, y, z, type, data);
        return true;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + x + "," + y + "," + z + "," + type + "}"; }
}
