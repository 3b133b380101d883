// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit;

public enum TreeType {
    TREE, BIG_TREE, REDWOOD, BIRCH, TALL_BIRCH, JUNGLE, JUNGLE_BUSH, ACACIA, DARK_OAK, RED_MUSHROOM,
    BROWN_MUSHROOM, AZALEA, MANGROVE, CHERRY, PALE_OAK
}
