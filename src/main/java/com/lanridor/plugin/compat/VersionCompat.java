package com.lanridor.plugin.compat;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.block.Biome;

/**
 * Version-tolerant lookup helpers for Bukkit types. Unknown names resolve to
 * {@link Optional#empty()} rather than throwing.
 */
public final class VersionCompat {

    private VersionCompat() {}

    /**
     * Material.getMaterial gives null for an unknown name, so Optional.ofNullable turns that into
     * empty.
     */
    public static Optional<Material> material(String name) {
        if (name == null) return Optional.empty();
        return Optional.ofNullable(Material.getMaterial(name));
    }

    public static Optional<Biome> biome(String name) {
        if (name == null) return Optional.empty();
        try {
            // Looked up as a static field so this works whether Biome is an enum or not
            return Optional.ofNullable((Biome) Biome.class.getField(name).get(null));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any lookup failure becomes empty, including a field that exists but is not a Biome,
            // which fails the cast.
            return Optional.empty();
        }
    }

    public static Optional<TreeType> treeType(String name) {
        if (name == null) return Optional.empty();
        try {
            // A null name never reaches valueOf, so the only exception expected here is
            // IllegalArgumentException for an unknown name.
            return Optional.of(TreeType.valueOf(name));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public static boolean hasMaterial(String name) {
        return material(name).isPresent();
    }

    public static boolean hasBiome(String name) {
        return biome(name).isPresent();
    }

    public static boolean hasTreeType(String name) {
        return treeType(name).isPresent();
    }
}
