/*
 * Implements NoiseGenerator over a single Noise instance that the constructor sets to noise type
 * 5, three octaves and frequency 0.01. Samples go straight to that instance, and 4x4x4 grids are
 * cached per chunk triple. Each setter empties the cache so stale grids are not returned; unlike
 * FastNoiseGenerator, it keeps no copy of its settings.
 */
package com.lanridor.plugin.noise;

import java.util.concurrent.ConcurrentHashMap;

import make.some.noise.Noise;

public class ModernNoiseGenerator implements NoiseGenerator {
    private final Noise noise;
    private final ConcurrentHashMap<String, double[][][]> noiseGridCache;

    public ModernNoiseGenerator(long seed) {
        this.noise = new Noise((int)seed);
        this.noise.setNoiseType(5);
        this.noise.setFractalOctaves(3);
        this.noise.setFrequency(0.01f);
        this.noiseGridCache = new ConcurrentHashMap<>();
    }

    @Override
    public double noise2D(double x, double z) {
        return noise.getConfiguredNoise((float)x, (float)z);
    }

    @Override
    public double noise3D(double x, double y, double z) {
        return noise.getConfiguredNoise((float)x, (float)y, (float)z);
    }

    @Override
    public double[][][] getNoise4x4x4Grid(int chunkX, int chunkY, int chunkZ) {
        // Comma-joined coordinates form the key; the grid is built once per key, and the same
        // array is returned on later calls.
        String key = chunkX + "," + chunkY + "," + chunkZ;
        return noiseGridCache.computeIfAbsent(key, k -> {
            double[][][] grid = new double[4][4][4];
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    for (int z = 0; z < 4; z++) {
                        // Samples every 4 blocks from chunk * 16, e.g. chunkX 1 gives x of 16, 20,
                        // 24 and 28, so in each axis the grid covers offsets 0 to 12 of the chunk.
                        grid[x][y][z] = noise3D((chunkX * 4 + x) * 4, (chunkY * 4 + y) * 4, (chunkZ * 4 + z) * 4);
                    }
                }
            }
            return grid;
        });
    }

    @Override
    public void setSeed(long seed) {
        noise.setSeed((int)seed);
        noiseGridCache.clear();
    }

    @Override
    public void setFrequency(double frequency) {
        noise.setFrequency((float)frequency);
        noiseGridCache.clear();
    }

    @Override
    public void setOctaves(int octaves) {
        noise.setFractalOctaves(octaves);
        noiseGridCache.clear();
    }

    @Override
    public void setLacunarity(double lacunarity) {
        noise.setFractalLacunarity((float)lacunarity);
        noiseGridCache.clear();
    }

    @Override
    public void setGain(double gain) {
        noise.setFractalGain((float)gain);
        noiseGridCache.clear();
    }

    @Override
    public void setNoiseType(int noiseType) {
        noise.setNoiseType(noiseType);
        noiseGridCache.clear();
    }

    @Override
    public void setFractalType(int fractalType) {
        noise.setFractalType(fractalType);
        noiseGridCache.clear();
    }
}
