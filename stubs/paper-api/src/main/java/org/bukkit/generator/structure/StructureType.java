// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.generator.structure;

public interface StructureType {
    StructureType STRONGHOLD = new StructureType() { };
}
