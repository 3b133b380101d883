// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.MultipleFacing;

public interface GlowLichen extends MultipleFacing {
}
