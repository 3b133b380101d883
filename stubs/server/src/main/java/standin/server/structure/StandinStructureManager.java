// Stand-in for the host server: reads the game's structure files (gzip NBT) with adventure-nbt.
package standin.server.structure;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.logging.Logger;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;

import standin.server.block.BlockDatas;

public final class StandinStructureManager implements StructureManager {
    private static final Logger LOG = Logger.getLogger("StandinStructureManager");

    @Override
    public Structure loadStructure(File file) throws IOException {
        Objects.requireNonNull(file, "file");
        try (InputStream in = new FileInputStream(file)) {
            return loadStructure(in);
        }
    }

    @Override
    public Structure loadStructure(InputStream stream) throws IOException {
        Objects.requireNonNull(stream, "stream");
        BufferedInputStream in = new BufferedInputStream(stream);
        in.mark(2);
        // Uncompressed NBT is also read, because the first two bytes are checked for the gzip
        // signature; the server's loadStructure from a stream reads gzip only.
        boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
        in.reset();
        CompoundBinaryTag root;
        try {
            root = BinaryTagIO.unlimitedReader().read(in, gzip ? BinaryTagIO.Compression.GZIP : BinaryTagIO.Compression.NONE);
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("Unreadable structure file: " + e, e);
        }
        return read(root);
    }

    /**
     * DataVersion is never read, so an older file is taken as it stands, unlike the server, which
     * upgrades structure NBT to the current version with its data fixers.
     */
    private static Structure read(CompoundBinaryTag root) throws IOException {
        int[] size = triple(root.getList("size"), "size");

        List<ListBinaryTag> paletteTags = new ArrayList<>();
        ListBinaryTag palettes = root.getList("palettes");
        if (palettes.size() > 0) {
            for (BinaryTag t : palettes) {
                if (!(t instanceof ListBinaryTag l)) throw new IOException("Structure file: palettes is not a list of lists");
                paletteTags.add(l);
            }
        } else if (root.keySet().contains("palette")) {
            paletteTags.add(root.getList("palette"));
        } else {
            throw new IOException("Structure file has no palette");
        }

        TreeSet<String> unknown = new TreeSet<>();
        List<BlockData[]> paletteList = new ArrayList<>();
        int states = Integer.MAX_VALUE;
        for (ListBinaryTag tag : paletteTags) {
            BlockData[] palette = new BlockData[tag.size()];
            for (int i = 0; i < tag.size(); i++) palette[i] = state(tag.getCompound(i), unknown);
            paletteList.add(palette);
            states = Math.min(states, palette.length);
        }
        if (!unknown.isEmpty()) LOG.warning("Structure palette names blocks the stand-in does not know, left out: " + unknown);

        ListBinaryTag blockTags = root.getList("blocks");
        List<StandinStructure.Entry> blocks = new ArrayList<>(blockTags.size());
        for (BinaryTag t : blockTags) {
            if (!(t instanceof CompoundBinaryTag c)) throw new IOException("Bad block entry in structure file");
            int[] pos = triple(c.getList("pos"), "block pos");
            int state = c.getInt("state", -1);
            if (state < 0 || state >= states) throw new IOException("Block state index " + state + " outside the palette");
            blocks.add(new StandinStructure.Entry(pos[0], pos[1], pos[2], state));
        }
        return new StandinStructure(size[0], size[1], size[2], paletteList, blocks);
    }

    private static BlockData state(CompoundBinaryTag entry, TreeSet<String> unknown) throws IOException {
        String name = entry.getString("Name", "");
        if (name.isEmpty()) throw new IOException("Palette entry without a Name");
        Map<String, String> props = new HashMap<>();
        CompoundBinaryTag p = entry.getCompound("Properties");
        for (String key : p.keySet()) {
            if (!(p.get(key) instanceof StringBinaryTag s)) throw new IOException("Property " + key + " of " + name + " is not a string");
            props.put(key, s.value());
        }
        String bare = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        Material material = name.indexOf(':') >= 0 && !name.startsWith("minecraft:") ? null
                : Material.getMaterial(bare.toUpperCase(java.util.Locale.ROOT));
        // A name from another namespace, or one that matches no Material, becomes a null cell and
        // a logged warning, unlike the server, which reads an unknown block name as air.
        if (material == null) {
            unknown.add(name);
            return null;
        }
        try {
            return BlockDatas.of(material, props);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad palette entry " + name + props + ": " + e.getMessage(), e);
        }
    }

    private static int[] triple(ListBinaryTag list, String what) throws IOException {
        if (list.size() != 3) throw new IOException("Structure file: " + what + " is not a list of 3 ints");
        int[] v = new int[3];
        for (int i = 0; i < 3; i++) {
            if (list.elementType() != BinaryTagTypes.INT) throw new IOException("Structure file: " + what + " is not a list of ints");
            v[i] = list.getInt(i);
        }
        return v;
    }
}
