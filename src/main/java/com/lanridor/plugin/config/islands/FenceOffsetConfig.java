/*
 * Groups four optional coordinate settings, one per compass direction, in fields whose upper-case
 * names match their getters and setters; a direction that is never set stays null, so readers must
 * handle a missing side.
 */
package com.lanridor.plugin.config.islands;

public class FenceOffsetConfig {
    private CoordinateConfig EAST;
    private CoordinateConfig WEST;
    private CoordinateConfig NORTH;
    private CoordinateConfig SOUTH;

    // Getters and Setters
    public CoordinateConfig getEAST() { return EAST; }
    public void setEAST(CoordinateConfig EAST) { this.EAST = EAST; }
    public CoordinateConfig getWEST() { return WEST; }
    public void setWEST(CoordinateConfig WEST) { this.WEST = WEST; }
    public CoordinateConfig getNORTH() { return NORTH; }
    public void setNORTH(CoordinateConfig NORTH) { this.NORTH = NORTH; }
    public CoordinateConfig getSOUTH() { return SOUTH; }
    public void setSOUTH(CoordinateConfig SOUTH) { this.SOUTH = SOUTH; }
}
