// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.generator.structure;

import org.bukkit.Keyed;

public interface Structure extends Keyed {
    StructureType getStructureType();
}
