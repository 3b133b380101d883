// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit;

public enum HeightMap { WORLD_SURFACE_WG }
