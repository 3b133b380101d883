/*
 * Common contract for the noise sources: 2D and 3D samples, a 4x4x4 grid per chunk triple, and
 * setters for the seed and the fractal noise settings.
 */
package com.lanridor.plugin.noise;

public interface NoiseGenerator {
    double noise2D(double x, double z);
    double noise3D(double x, double y, double z);
    double[][][] getNoise4x4x4Grid(int chunkX, int chunkY, int chunkZ);
    
    // 配置方法
    void setSeed(long seed);
    void setFrequency(double frequency);
    void setOctaves(int octaves);
    void setLacunarity(double lacunarity);
    void setGain(double gain);
    void setNoiseType(int noiseType);
    void setFractalType(int fractalType);
}
