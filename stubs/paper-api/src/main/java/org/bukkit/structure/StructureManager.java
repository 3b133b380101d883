// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.structure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface StructureManager {
    Structure loadStructure(File file) throws IOException;
    Structure loadStructure(InputStream stream) throws IOException;
}
