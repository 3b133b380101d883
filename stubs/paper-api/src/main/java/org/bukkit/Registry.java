// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit;

import org.bukkit.block.Biome;

public interface Registry<T extends Keyed> {
    Registry<Biome> BIOME = key -> {
        for (Biome b : Biome.values()) if (b.getKey().equals(key)) return b;
        return null;
    };

    T get(NamespacedKey key);
}
