/*
 * Holds an x and z integer pair as an immutable record compared by value.
 */
package com.lanridor.plugin.data;

public record ChunkCoords(int x, int z) {
}
