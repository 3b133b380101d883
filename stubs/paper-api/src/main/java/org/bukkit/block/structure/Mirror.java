// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.structure;

public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
