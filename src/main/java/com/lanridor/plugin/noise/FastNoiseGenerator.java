/*
 * Wraps one Noise instance behind the NoiseGenerator interface and keeps its own copy of each
 * setting so the getters can report it. 2D and 3D samples go straight to the configured Noise.
 * getNoise4x4x4Grid builds and caches grids of 64 samples per chunk triple. Every setter, and
 * setSeed, empties the grid cache, so no grid made under old settings is returned.
 */
package com.lanridor.plugin.noise;

import java.util.concurrent.ConcurrentHashMap;

import make.some.noise.Noise;

public class FastNoiseGenerator implements NoiseGenerator {
    private final Noise noise;
    private final long seed;
    private final ConcurrentHashMap<String, double[][][]> gridCache;
    
    private int noiseType = 2;
    private int fractalType = 0; // FBM
    private double frequency = 0.01;
    private int octaves = 2;
    private double lacunarity = 2.0;
    private double gain = 0.5;

    /**
     * Pushes the field defaults through the setters so the Noise object and the mirrored fields
     * agree from the start.
     */
    public FastNoiseGenerator(long seed) {
        this.seed = seed;
        this.noise = new Noise((int)seed);
        this.gridCache = new ConcurrentHashMap<>();
        
        // Initialize with default settings
        setNoiseType(noiseType);
        setFractalType(fractalType);
        setOctaves(octaves);
        setLacunarity(lacunarity);
        setGain(gain);
        setFrequency(frequency);
    }

    @Override
    public double noise2D(double x, double z) {
        return noise.getConfiguredNoise((float)x, (float)z);
    }

    @Override
    public double noise3D(double x, double y, double z) {
        return noise.getConfiguredNoise((float)x, (float)y, (float)z);
    }

    /**
     * Switches the shared Noise to cellular distance output for one sample, then restores the
     * previous noise type and cellular return type so later calls see the earlier settings.
     */
    public double cellularDistance2D(double x, double z) {
        int originalNoiseType = noise.getNoiseType();
        int originalCellularReturnType = noise.getCellularReturnType();
        
        noise.setNoiseType(6); // Cellular
        noise.setCellularReturnType(2); // Distance
        double value = noise.getConfiguredNoise((float)x, (float)z);
        
        // Restore original settings
        noise.setNoiseType(originalNoiseType);
        noise.setCellularReturnType(originalCellularReturnType);
        
        return value;
    }

    @Override
    public double[][][] getNoise4x4x4Grid(int chunkX, int chunkY, int chunkZ) {
        // Coordinates joined by colons give one key per chunk triple; computeIfAbsent builds a
        // grid only on the first request and afterwards returns the same array object, so a caller
        // that modifies it changes the cached copy.
        String key = chunkX + ":" + chunkY + ":" + chunkZ;
        return gridCache.computeIfAbsent(key, k -> generateNoiseGrid(chunkX, chunkY, chunkZ));
    }

    private double[][][] generateNoiseGrid(int chunkX, int chunkY, int chunkZ) {
        double[][][] grid = new double[4][4][4];
        
        // Shifting by 4 multiplies by 16 to give the chunk's block origin; samples fall at offsets
        // 0, 5, 10 and 15, e.g. chunkX 2 gives x of 32, 37, 42 and 47, and chunkX -1 gives -16,
        // -11, -6 and -1.
        int baseX = chunkX << 4;
        int baseY = chunkY << 4;
        int baseZ = chunkZ << 4;
        
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    double worldX = baseX + x * 5.0;
                    double worldY = baseY + y * 5.0;
                    double worldZ = baseZ + z * 5.0;
                    
                    grid[x][y][z] = noise3D(worldX, worldY, worldZ);
                }
            }
        }
        
        return grid;
    }

    @Override
    public void setSeed(long seed) {
        // The seed field is not updated, so getSeed still returns the constructor seed.
        noise.setSeed((int)seed);
        gridCache.clear();
    }

    @Override
    public void setFrequency(double frequency) {
        this.frequency = frequency;
        noise.setFrequency((float)frequency);
        gridCache.clear();
    }

    @Override
    public void setOctaves(int octaves) {
        this.octaves = octaves;
        noise.setFractalOctaves(octaves);
        gridCache.clear();
    }

    @Override
    public void setLacunarity(double lacunarity) {
        this.lacunarity = lacunarity;
        noise.setFractalLacunarity((float)lacunarity);
        gridCache.clear();
    }

    @Override
    public void setGain(double gain) {
        this.gain = gain;
        noise.setFractalGain((float)gain);
        gridCache.clear();
    }

    @Override
    public void setNoiseType(int noiseType) {
        this.noiseType = noiseType;
        noise.setNoiseType(noiseType);
        gridCache.clear();
    }

    @Override
    public void setFractalType(int fractalType) {
        this.fractalType = fractalType;
        noise.setFractalType(fractalType);
        gridCache.clear();
    }

    public int getNoiseType() {
        return noiseType;
    }

    public int getFractalType() {
        return fractalType;
    }

    public double getFrequency() {
        return frequency;
    }

    public int getOctaves() {
        return octaves;
    }

    public double getLacunarity() {
        return lacunarity;
    }

    public double getGain() {
        return gain;
    }

    public long getSeed() {
        return seed;
    }

    public void clearCache() {
        gridCache.clear();
    }
}
