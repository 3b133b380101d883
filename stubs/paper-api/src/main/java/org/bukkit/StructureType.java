// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit;

public final class StructureType {
    public static final StructureType STRONGHOLD = new StructureType("stronghold");
    private final String name;

    private StructureType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
