// Stand-in for the Paper API: only the members Lanridor calls.
package io.papermc.paper.event.world;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.generator.structure.Structure;

/**
 * Unlike Paper's StructuresLocateEvent, this class does not implement Cancellable.
 */
public class StructuresLocateEvent extends Event {
    private final World world;
    private final Location origin;
    private final List<Structure> structures;
    private Result result;

    public StructuresLocateEvent(World world, Location origin, List<Structure> structures) {
        this.world = world;
        this.origin = origin;
        this.structures = structures;
    }

    public World getWorld() { return world; }
    public Location getOrigin() { return origin; }
    public List<Structure> getStructures() { return structures; }
    public Result getResult() { return result; }
    public void setResult(Result result) { this.result = result; }

    public record Result(Location pos, Structure structure) { }
}
