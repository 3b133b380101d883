// Stand-in for the host server: a chunk of the in-memory world (its cells and how far it has been generated).
package standin.server.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class StandinChunk implements Chunk {
    /** How far a chunk has come: terrain being written, terrain done, populators running, done. */
    public enum State { GENERATING, GENERATED, POPULATING, POPULATED }

    private final StandinWorld world;
    private final int x;
    private final int z;
    final StandinChunkData cells;
    volatile State state = State.GENERATING;

    StandinChunk(StandinWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.cells = new StandinChunkData(world.getMinHeight(), world.getMaxHeight());
    }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    public World getWorld() { return world; }
    public State getState() { return state; }

    /** x and z are 0..15 within the chunk. */
    @Override
    public Block getBlock(int bx, int by, int bz) {
        return new StandinBlock(world, (x << 4) + (bx & 15), by, (z << 4) + (bz & 15));
    }

    @Override public boolean isLoaded() { return true; }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinChunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() { return (x * 31 + z) * 31 + world.hashCode(); }

    @Override
    public String toString() { return "StandinChunk{" + world.getName() + "," + x + "," + z + "," + state + "}"; }
}
