package com.lanridor.plugin.config.islands;

/**
 * One x, y, z offset, as FenceOffsetConfig holds per side. A missing coordinate reads as 0.
 */
public class CoordinateConfig {
    private int x;
    private int y;
    private int z;

    // Getters and Setters
    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public int getZ() { return z; }
    public void setZ(int z) { this.z = z; }
}
