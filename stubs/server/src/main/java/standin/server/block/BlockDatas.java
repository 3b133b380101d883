// Stand-in for the host server: block data, parsed from and written as "minecraft:name[key=value,...]".
package standin.server.block;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;

public final class BlockDatas {
    private BlockDatas() { }

    /** Parses "minecraft:name[key=value,...]" (namespace and properties optional); IllegalArgumentException when it cannot. */
    public static BlockData parse(String data) {
        if (data == null || data.isBlank()) throw new IllegalArgumentException("Empty block data");
        String s = data.trim();
        String name = s;
        Map<String, String> props = new HashMap<>();
        int open = s.indexOf('[');
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Unclosed properties in block data: " + data);
            name = s.substring(0, open);
            String inner = s.substring(open + 1, s.length() - 1).trim();
            if (!inner.isEmpty()) {
                for (String pair : inner.split(",", -1)) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? "" : lower(pair.substring(0, eq).trim());
                    String value = eq < 0 ? "" : lower(pair.substring(eq + 1).trim());
                    if (key.isEmpty() || value.isEmpty()) throw new IllegalArgumentException("Bad property '" + pair + "' in block data: " + data);
                    // A repeated key just overwrites the earlier value here, whereas the game's
                    // block state parser rejects a property that is given twice.
                    props.put(key, value);
                }
            }
        } else if (s.indexOf(']') >= 0) {
            throw new IllegalArgumentException("Bad block data: " + data);
        }
        return of(materialNamed(name, data), props);
    }

    /** The default block data of a material. */
    public static BlockData of(Material material) {
        return of(material, Map.of());
    }

    /** A material's block data with the given properties over its defaults (unknown keys are kept). */
    public static BlockData of(Material material, Map<String, String> properties) {
        Objects.requireNonNull(material, "material");
        BlockKind kind = BlockKind.of(material);
        Map<String, String> props = new HashMap<>(kind.defaults);
        for (Map.Entry<String, String> e : properties.entrySet()) {
            String key = lower(e.getKey());
            String value = lower(e.getValue());
            if (!valid(material, kind, key, value)) {
                throw new IllegalArgumentException("Bad value " + key + "=" + value + " for " + material);
            }
            props.put(key, value);
        }
        return StandinBlockData.create(material, props);
    }

    /** The material a block data was made for. */
    public static Material materialOf(BlockData data) {
        StandinBlockData h = StandinBlockData.of(data);
        if (h != null) return h.material;
        return handlerOf(parse(Objects.requireNonNull(data, "data").getAsString())).material;
    }

    /** A copy turned the way the game turns block data with a structure rotation (facing, faces, axis). */
    public static BlockData rotate(BlockData data, StructureRotation rotation) {
        StandinBlockData h = handlerOf(data);
        int quarters = rotation == null ? 0 : switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
        Map<String, String> p = new HashMap<>(h.props);
        if (quarters != 0) {
            String[] ring = {"north", "east", "south", "west"};   // clockwise seen from above
            turn(h.props, p, "facing", ring, quarters);
            for (int i = 0; i < 4; i++) {                         // face properties move with the block
                String from = ring[i];
                String to = ring[(i + quarters) % 4];
                if (h.props.containsKey(from)) p.put(to, h.props.get(from)); else p.remove(to);
            }
            if (quarters % 2 == 1) {
                String axis = h.props.get("axis");
                if ("x".equals(axis)) p.put("axis", "z");
                else if ("z".equals(axis)) p.put("axis", "x");
            }
        }
        return StandinBlockData.create(h.material, p);
    }

    /** A copy mirrored the way the game mirrors block data (LEFT_RIGHT: north/south swap; FRONT_BACK: east/west swap). */
    public static BlockData mirror(BlockData data, Mirror mirror) {
        StandinBlockData h = handlerOf(data);
        Map<String, String> p = new HashMap<>(h.props);
        if (mirror != null && mirror != Mirror.NONE) {
            String a = mirror == Mirror.LEFT_RIGHT ? "north" : "east";
            String b = mirror == Mirror.LEFT_RIGHT ? "south" : "west";
            String facing = h.props.get("facing");
            if (a.equals(facing)) p.put("facing", b);
            else if (b.equals(facing)) p.put("facing", a);
            swapKeys(h.props, p, a, b);
            // A reflection turns left into right (stairs corners, door hinges, chest halves).
            for (String key : new String[] {"shape", "hinge", "type"}) {
                String v = h.props.get(key);
                if (v == null) continue;
                if (v.contains("left")) p.put(key, v.replace("left", "right"));
                else if (v.contains("right")) p.put(key, v.replace("right", "left"));
            }
        }
        return StandinBlockData.create(h.material, p);
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    private static StandinBlockData handlerOf(BlockData data) {
        StandinBlockData h = StandinBlockData.of(data);
        if (h != null) return h;
        return StandinBlockData.of(parse(Objects.requireNonNull(data, "data").getAsString()));
    }

    private static Material materialNamed(String name, String whole) {
        String n = lower(name.trim());
        int colon = n.indexOf(':');
        if (colon >= 0) {
            if (!n.substring(0, colon).equals("minecraft")) throw new IllegalArgumentException("Unknown block: " + whole);
            n = n.substring(colon + 1);
        }
        // Any Material name passes, including item-only ones such as DIAMOND, whereas the server
        // refuses to create block data for a material that is not a block.
        Material m = n.isEmpty() ? null : Material.getMaterial(n.toUpperCase(Locale.ROOT));
        if (m == null) throw new IllegalArgumentException("Unknown block: " + whole);
        return m;
    }

    private static void turn(Map<String, String> from, Map<String, String> to, String key, String[] ring, int quarters) {
        String v = from.get(key);
        for (int i = 0; i < ring.length; i++) {
            if (ring[i].equals(v)) to.put(key, ring[(i + quarters) % ring.length]);
        }
    }

    private static void swapKeys(Map<String, String> from, Map<String, String> to, String a, String b) {
        String va = from.get(a), vb = from.get(b);
        if (vb != null) to.put(a, vb); else to.remove(a);
        if (va != null) to.put(b, va); else to.remove(b);
    }

    /** Loose checks: only the properties this material's kind knows are checked, and only for their shape. */
    private static boolean valid(Material material, BlockKind kind, String key, String value) {
        String def = kind.defaults.get(key);
        // A key that the kind has no default for is accepted and kept, such as facing on STONE,
        // whereas the game rejects a property the block does not have.
        if (def == null) return true;
        if (def.equals("true") || def.equals("false")) return value.equals("true") || value.equals("false");
        // Numbers are checked only for being digits, not for range: age=12 passes for WHEAT, whose
        // age in the game runs from 0 to 7.
        if (def.chars().allMatch(Character::isDigit)) return value.chars().allMatch(Character::isDigit);
        switch (key) {
            // All six directions are accepted for every kind, and kind.facings is not consulted,
            // so facing=up passes for stairs even though the game allows them only horizontal
            // facings.
            case "facing": return isOneOf(value, "north", "east", "south", "west", "up", "down");
            case "axis": return isOneOf(value, "x", "y", "z");
            case "half": return isOneOf(value, "top", "bottom", "upper", "lower");
            case "shape": return !kind.is(org.bukkit.block.data.type.Stairs.class)
                    || isOneOf(value, "straight", "inner_left", "inner_right", "outer_left", "outer_right");
            case "type": return !kind.is(Slab.class) || isOneOf(value, "top", "bottom", "double");
            case "vertical_direction": return isOneOf(value, "up", "down");
            case "thickness": return isOneOf(value, "tip_merge", "tip", "frustum", "middle", "base");
            case "leaves": return isOneOf(value, "none", "small", "large");
            default: return true;
        }
    }

    private static boolean isOneOf(String value, String... options) {
        for (String o : options) if (o.equals(value)) return true;
        return false;
    }
}
