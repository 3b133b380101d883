// Stand-in for the host server: one block data (a material and its property map) behind a java.lang.reflect.Proxy.
package standin.server.block;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.block.data.type.PointedDripstone;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

/** Answers the BlockData members the API declares from the property map; the proxy implements exactly the kind's interfaces. */
final class StandinBlockData implements InvocationHandler {
    final Material material;
    final BlockKind kind;
    final TreeMap<String, String> props;

    private StandinBlockData(Material material, Map<String, String> props) {
        this.material = material;
        this.kind = BlockKind.of(material);
        this.props = new TreeMap<>(props);
    }

    private static final Map<Material, BlockData> PLAIN = new ConcurrentHashMap<>();

    static BlockData create(Material material, Map<String, String> props) {
        // Data with no properties and no sub-type has no setters, so one shared object per material does.
        if (props.isEmpty() && BlockKind.of(material).defaults.isEmpty()) return PLAIN.computeIfAbsent(material, StandinBlockData::make);
        return make(material, props);
    }

    private static BlockData make(Material material) {
        return make(material, Map.of());
    }

    private static BlockData make(Material material, Map<String, String> props) {
        StandinBlockData h = new StandinBlockData(material, props);
        return (BlockData) Proxy.newProxyInstance(StandinBlockData.class.getClassLoader(), h.kind.interfaces, h);
    }

    /** The handler behind a block data made here, or null. */
    static StandinBlockData of(Object data) {
        if (data != null && Proxy.isProxyClass(data.getClass())
                && Proxy.getInvocationHandler(data) instanceof StandinBlockData h) return h;
        return null;
    }

    String asString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(BlockDatas.lower(material.name()));
        if (!props.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<String, String> e : props.entrySet()) {
                if (!first) sb.append(',');
                sb.append(e.getKey()).append('=').append(e.getValue());
                first = false;
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        Object a = args == null || args.length == 0 ? null : args[0];
        switch (method.getName()) {
            case "equals": {
                StandinBlockData o = of(a);
                return o != null && o.material == material && o.props.equals(props);
            }
            case "hashCode": return material.ordinal() * 31 + props.hashCode();
            case "toString":
            case "getAsString": return asString();

            case "getFacing": return BlockFace.valueOf(upper(props.get("facing")));
            case "setFacing": {
                BlockFace f = (BlockFace) a;
                if (f == null || !kind.facings.contains(f)) throw new IllegalArgumentException("Invalid face " + f + " for " + material);
                props.put("facing", lower(f.name()));
                return null;
            }
            case "getFaces": {
                if (method.getDeclaringClass() == Directional.class) return EnumSet.copyOf(kind.facings);
                Set<BlockFace> set = EnumSet.noneOf(BlockFace.class);
                for (BlockFace f : kind.faces) if ("true".equals(props.get(lower(f.name())))) set.add(f);
                return set;
            }
            case "getAllowedFaces": return kind.faces.isEmpty() ? EnumSet.noneOf(BlockFace.class) : EnumSet.copyOf(kind.faces);
            case "hasFace": return a != null && kind.faces.contains((BlockFace) a) && "true".equals(props.get(lower(((BlockFace) a).name())));
            case "setFace": {
                BlockFace f = (BlockFace) a;
                if (f == null || !kind.faces.contains(f)) throw new IllegalArgumentException("Invalid face " + f + " for " + material);
                props.put(lower(f.name()), String.valueOf(args[1]));
                return null;
            }

            case "getAxis": return Axis.valueOf(upper(props.get("axis")));
            case "setAxis": {
                Axis ax = (Axis) a;
                if (ax == null || !kind.axes.contains(ax)) throw new IllegalArgumentException("Invalid axis " + ax + " for " + material);
                props.put("axis", lower(ax.name()));
                return null;
            }
            case "getAxes": return EnumSet.copyOf(kind.axes);

            case "getHalf": {
                String h = props.get("half");
                return "top".equals(h) || "upper".equals(h) ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
            }
            case "setHalf": {
                boolean top = a == Bisected.Half.TOP;
                boolean upperLower = !kind.is(Stairs.class) && !material.name().endsWith("_TRAPDOOR");
                props.put("half", upperLower ? (top ? "upper" : "lower") : (top ? "top" : "bottom"));
                return null;
            }

            case "getType": return Slab.Type.valueOf(upper(props.get("type")));
            case "setType": props.put("type", lower(((Slab.Type) a).name())); return null;
            case "getShape": return Stairs.Shape.valueOf(upper(props.get("shape")));
            case "setShape": props.put("shape", lower(((Stairs.Shape) a).name())); return null;

            case "setAge": {
                int age = (Integer) a;
                if (age < 0 || age > kind.maxAge) throw new IllegalArgumentException("Age " + age + " out of range 0.." + kind.maxAge + " for " + material);
                props.put("age", String.valueOf(age));
                return null;
            }
            case "setLeaves": props.put("leaves", lower(((Bamboo.Leaves) a).name())); return null;
            case "setFlowerAmount": {
                int n = (Integer) a;
                if (n < 1 || n > kind.maxFlowers) throw new IllegalArgumentException("Flower amount " + n + " out of range 1.." + kind.maxFlowers);
                props.put("flower_amount", String.valueOf(n));
                return null;
            }
            case "getMaximumFlowerAmount": return kind.maxFlowers;
            case "setVerticalDirection": {
                if (a != BlockFace.UP && a != BlockFace.DOWN) throw new IllegalArgumentException("Invalid vertical direction " + a);
                props.put("vertical_direction", lower(((BlockFace) a).name()));
                return null;
            }
            case "setThickness": props.put("thickness", lower(((PointedDripstone.Thickness) a).name())); return null;
            case "setCanSummon": props.put("can_summon", String.valueOf(a)); return null;
            case "setShrieking": props.put("shrieking", String.valueOf(a)); return null;
            case "setBerries": props.put("berries", String.valueOf(a)); return null;
            // Any member not named above, such as getMaterial, clone, matches or merge, throws
            // UnsupportedOperationException here, unlike the server's block data, which answers
            // every member of its interfaces.
            default: throw new UnsupportedOperationException("Stand-in block data has no " + method);
        }
    }

    private static String upper(String s) { return s.toUpperCase(java.util.Locale.ROOT); }
    private static String lower(String s) { return BlockDatas.lower(s); }
}
