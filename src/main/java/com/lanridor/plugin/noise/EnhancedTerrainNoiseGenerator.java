/*
 * Computes a terrain surface height for a world column from its biome by adding several noise
 * fields together. A FastNoiseGenerator gives a base term. Three more Noise instances add broad
 * contour, fine detail and, for ridge-enabled categories, ridge terms; each is seeded from a
 * multiple of the world seed and tuned from ConfigManager at construction. Each biome is first
 * mapped to a category string, and that category's height range, roughness and ridge flag are read
 * from ConfigManager on every call. getSmoothedTerrainHeight blends several such heights by
 * weight, while the NoiseGenerator methods pass through to the base generator.
 */
package com.lanridor.plugin.noise;

import com.lanridor.plugin.compat.VersionCompat;
import com.lanridor.plugin.config.ConfigManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import make.some.noise.Noise;

import org.bukkit.block.Biome;

/**
 * Enhanced terrain noise generator with contour-like shaping for realistic terrain
 * 增强版地形噪声生成器，带轮廓形状，用于真实的地形
 */
public class EnhancedTerrainNoiseGenerator implements NoiseGenerator {
    /**
     * Supplies the base height term and backs every NoiseGenerator method of this class; it is
     * seeded with the raw seed, while the three Noise fields below use multiples of it.
     */
    private final FastNoiseGenerator baseGenerator;
    private final Noise contourNoise;      // For overall terrain shape
    private final Noise detailNoise;       // For surface details
    private final Noise ridgeNoise;        // For mountain ridges
    /**
     * Holds the seed passed to the constructor; setSeed reseeds the noise objects but does not
     * assign this field, so getSeed keeps returning the constructor value.
     */
    private final long seed;
    /**
     * Keyed by string and emptied by setSeed and clearCache.
     */
    private final ConcurrentHashMap<String, Double> heightCache;
    /**
     * Read once in the constructor for the three noise setups and again on every height call for
     * the per-category range, roughness and ridge flag.
     */
    private final ConfigManager configManager;

    // Enhanced biome configurations with height ranges and shaping parameters
    private static final Map<Biome, BiomeHeightConfig> BIOME_HEIGHT_CONFIGS = new HashMap<>();

    /**
     * Looked up by name through VersionCompat instead of as an enum constant; when empty, the
     * biome gets no table entry and getBiomeCategory never returns "special" for it.
     */
    private static final Optional<Biome> PALE_GARDEN_BIOME = VersionCompat.biome("PALE_GARDEN");

    static {
        // Mountain biomes - high elevation with dramatic terrain
        BIOME_HEIGHT_CONFIGS.put(Biome.JAGGED_PEAKS, new BiomeHeightConfig(25, 35, 0.8, true));
        // Each entry lists minimum height, maximum height, roughness and the ridge flag; only the
        // three peak biomes set the ridge flag to true.
        BIOME_HEIGHT_CONFIGS.put(Biome.FROZEN_PEAKS, new BiomeHeightConfig(20, 30, 0.7, true));
        BIOME_HEIGHT_CONFIGS.put(Biome.STONY_PEAKS, new BiomeHeightConfig(20, 30, 0.7, true));

        // Medium elevation biomes
        BIOME_HEIGHT_CONFIGS.put(Biome.WINDSWEPT_HILLS, new BiomeHeightConfig(15, 25, 0.6, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.WINDSWEPT_GRAVELLY_HILLS, new BiomeHeightConfig(15, 25, 0.6, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.WINDSWEPT_FOREST, new BiomeHeightConfig(12, 20, 0.5, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.GROVE, new BiomeHeightConfig(8, 15, 0.4, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.SNOWY_SLOPES, new BiomeHeightConfig(10, 18, 0.5, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.MEADOW, new BiomeHeightConfig(5, 12, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.CHERRY_GROVE, new BiomeHeightConfig(6, 12, 0.3, false));

        // Low elevation biomes
        BIOME_HEIGHT_CONFIGS.put(Biome.FOREST, new BiomeHeightConfig(3, 8, 0.2, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.DARK_FOREST, new BiomeHeightConfig(4, 10, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.BIRCH_FOREST, new BiomeHeightConfig(3, 8, 0.2, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.OLD_GROWTH_BIRCH_FOREST, new BiomeHeightConfig(4, 10, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.TAIGA, new BiomeHeightConfig(4, 10, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.OLD_GROWTH_PINE_TAIGA, new BiomeHeightConfig(5, 12, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.OLD_GROWTH_SPRUCE_TAIGA, new BiomeHeightConfig(5, 12, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.SNOWY_TAIGA, new BiomeHeightConfig(4, 10, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.JUNGLE, new BiomeHeightConfig(6, 14, 0.4, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.SPARSE_JUNGLE, new BiomeHeightConfig(4, 10, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.BAMBOO_JUNGLE, new BiomeHeightConfig(5, 12, 0.3, false));

        // Flat biomes
        BIOME_HEIGHT_CONFIGS.put(Biome.PLAINS, new BiomeHeightConfig(1, 4, 0.1, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.SUNFLOWER_PLAINS, new BiomeHeightConfig(1, 4, 0.1, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.SNOWY_PLAINS, new BiomeHeightConfig(1, 4, 0.1, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.DESERT, new BiomeHeightConfig(2, 6, 0.2, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.SAVANNA, new BiomeHeightConfig(2, 8, 0.2, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.SAVANNA_PLATEAU, new BiomeHeightConfig(8, 15, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.WINDSWEPT_SAVANNA, new BiomeHeightConfig(6, 12, 0.4, false));

        // Varied elevation biomes
        BIOME_HEIGHT_CONFIGS.put(Biome.BADLANDS, new BiomeHeightConfig(12, 25, 0.6, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.ERODED_BADLANDS, new BiomeHeightConfig(15, 30, 0.7, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.WOODED_BADLANDS, new BiomeHeightConfig(10, 20, 0.5, false));

        // Low-lying biomes
        BIOME_HEIGHT_CONFIGS.put(Biome.SWAMP, new BiomeHeightConfig(-2, 3, 0.1, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.MANGROVE_SWAMP, new BiomeHeightConfig(-1, 2, 0.1, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.MUSHROOM_FIELDS, new BiomeHeightConfig(2, 8, 0.2, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.ICE_SPIKES, new BiomeHeightConfig(3, 12, 0.4, false));

        // Handle newer biomes that might not exist in older versions
        PALE_GARDEN_BIOME.ifPresent(b -> BIOME_HEIGHT_CONFIGS.put(b, new BiomeHeightConfig(3, 8, 0.2, false)));

        // Water biomes
        BIOME_HEIGHT_CONFIGS.put(Biome.RIVER, new BiomeHeightConfig(-8, -3, 0.2, false));
        // River and cave entries use negative ranges, so their midpoint lies below zero, e.g. (-8
        // + -3) / 2 = -5.5 for rivers.
        BIOME_HEIGHT_CONFIGS.put(Biome.FROZEN_RIVER, new BiomeHeightConfig(-8, -3, 0.2, false));

        // Cave biomes (underground areas)
        BIOME_HEIGHT_CONFIGS.put(Biome.DRIPSTONE_CAVES, new BiomeHeightConfig(-12, -5, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.LUSH_CAVES, new BiomeHeightConfig(-10, -4, 0.3, false));
        BIOME_HEIGHT_CONFIGS.put(Biome.DEEP_DARK, new BiomeHeightConfig(-15, -8, 0.4, false));
    }

    /**
     * Biome height configuration
     * 生物群系高度配置
     */
    private static class BiomeHeightConfig {
        public final int minHeight;
        public final int maxHeight;
        public final double roughness;  // 0.0 to 1.0, higher = more rough terrain
        public final boolean hasRidges;

        /**
         * Stores the values unchanged; nothing checks that minHeight is at most maxHeight or that
         * roughness lies in 0.0 to 1.0.
         */
        public BiomeHeightConfig(int minHeight, int maxHeight, double roughness, boolean hasRidges) {
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
            this.roughness = roughness;
            this.hasRidges = hasRidges;
        }
    }

    /**
     * Each of the three Noise instances is seeded with the seed times 2, 3 or 4 cast to int, which
     * keeps only the low 32 bits of the long product, so one seed gives three different fields.
     * Frequency, octaves, lacunarity and gain are copied from configManager only here, so later
     * config changes reach these fields only through a new instance.
     */
    public EnhancedTerrainNoiseGenerator(long seed, ConfigManager configManager) {
        this.seed = seed;
        this.configManager = configManager;
        this.baseGenerator = new FastNoiseGenerator(seed);
        this.heightCache = new ConcurrentHashMap<>();

        // Initialize contour noise for overall terrain shape
        this.contourNoise = new Noise((int)(seed * 2));
        contourNoise.setNoiseType(2);
        contourNoise.setFractalType(0); // FBM
        contourNoise.setFrequency((float)configManager.getContourNoiseFrequency());
        contourNoise.setFractalOctaves(configManager.getContourNoiseOctaves());
        contourNoise.setFractalLacunarity((float)configManager.getContourNoiseLacunarity());
        contourNoise.setFractalGain((float)configManager.getContourNoiseGain());

        // Initialize detail noise for surface variations
        this.detailNoise = new Noise((int)(seed * 3));
        detailNoise.setNoiseType(2);
        detailNoise.setFractalType(0); // FBM
        detailNoise.setFrequency((float)configManager.getDetailNoiseFrequency());
        detailNoise.setFractalOctaves(configManager.getDetailNoiseOctaves());
        detailNoise.setFractalLacunarity((float)configManager.getDetailNoiseLacunarity());
        detailNoise.setFractalGain((float)configManager.getDetailNoiseGain());

        // Initialize ridge noise for mountain peaks
        this.ridgeNoise = new Noise((int)(seed * 4));
        ridgeNoise.setNoiseType(2);
        ridgeNoise.setFractalType(2); // Ridged
        ridgeNoise.setFrequency((float)configManager.getRidgeNoiseFrequency());
        ridgeNoise.setFractalOctaves(configManager.getRidgeNoiseOctaves());
        ridgeNoise.setFractalLacunarity((float)configManager.getRidgeNoiseLacunarity());
        ridgeNoise.setFractalGain((float)configManager.getRidgeNoiseGain());
    }

    /**
     * Generate enhanced terrain height with biome-specific shaping
     * 生成带有生物群系特定形状的增强地形高度
     */
    public double getTerrainHeight(double x, double z, Biome biome) {
        // Height is computed on every call; the height cache is not consulted
        return calculateTerrainHeight(x, z, biome);
    }

    /**
     * Adds four terms and shifts the sum to the middle of the category's height range. Example
     * with min 1, max 4, roughness 0.1, no ridges, base 0.2, contour 0.4 and detail 0.5: contour
     * height 0.4 * 3 * 0.5 = 0.6, detail height 0.5 * 0.1 * 3.0 = 0.15, total 0.95, centre 2.5,
     * result 3.45.
     */
    private double calculateTerrainHeight(double x, double z, Biome biome) {
        // Base noise from the underlying generator
        double baseHeight = baseGenerator.noise2D(x, z);

        // The category string is the key for every ConfigManager lookup below, so all biomes in
        // one category share range, roughness and ridge setting.
        String biomeCategory = getBiomeCategory(biome);
        int minHeight = configManager.getBiomeHeightMin(biomeCategory);
        int maxHeight = configManager.getBiomeHeightMax(biomeCategory);
        double roughness = configManager.getBiomeRoughness(biomeCategory);
        boolean hasRidges = configManager.getBiomeEnableRidges(biomeCategory);

        // Apply contour shaping to create hills and valleys
        double contourValue = contourNoise.getConfiguredNoise((float)x, (float)z);

        // Scale contour noise by half the biome height range
        double contourHeight = contourValue * (maxHeight - minHeight) * 0.5;

        // Add detailed surface variations based on biome roughness
        double detailValue = detailNoise.getConfiguredNoise((float)x, (float)z);
        // Detail amplitude grows only with roughness, not with the height range; roughness 0.5
        // multiplies the sample by 1.5.
        double detailHeight = detailValue * roughness * 3.0;

        // Add ridges for mountainous biomes
        double ridgeHeight = 0;
        if (hasRidges) {
            // The absolute value folds negative samples upward, so while maxHeight is not below
            // minHeight the ridge term only raises terrain; e.g. a sample of -0.4 over a range of
            // 10 adds 0.4 * 10 * 0.3 = 1.2.
            double ridgeValue = Math.abs(ridgeNoise.getConfiguredNoise((float)x, (float)z));
            ridgeHeight = ridgeValue * (maxHeight - minHeight) * 0.3;
        }

        // Combine all terrain features
        double totalHeight = baseHeight + contourHeight + detailHeight + ridgeHeight;

        // Offset by the center of the biome's height range
        double biomeCenter = (minHeight + maxHeight) * 0.5;
        // The noise terms only vary height around this midpoint, e.g. (15 + 25) / 2 = 20 for a
        // range of 15 to 25; without it every biome would sit around zero.
        return biomeCenter + totalHeight;
    }

    /**
     * Tests identity against fixed groups in order and returns the first match; null and any biome
     * not listed, including an absent pale garden, fall through to "plains".
     */
    private String getBiomeCategory(Biome biome) {
        // Map biomes to config categories
        if (biome == Biome.JAGGED_PEAKS || biome == Biome.FROZEN_PEAKS || biome == Biome.STONY_PEAKS) {
            return "mountains";
        } else if (biome == Biome.WINDSWEPT_HILLS || biome == Biome.WINDSWEPT_GRAVELLY_HILLS
                || biome == Biome.WINDSWEPT_FOREST || biome == Biome.GROVE || biome == Biome.SNOWY_SLOPES
                || biome == Biome.MEADOW || biome == Biome.CHERRY_GROVE) {
            return "hills";
        } else if (biome == Biome.FOREST || biome == Biome.DARK_FOREST || biome == Biome.BIRCH_FOREST
                || biome == Biome.OLD_GROWTH_BIRCH_FOREST || biome == Biome.TAIGA
                || biome == Biome.OLD_GROWTH_PINE_TAIGA || biome == Biome.OLD_GROWTH_SPRUCE_TAIGA
                || biome == Biome.SNOWY_TAIGA || biome == Biome.JUNGLE || biome == Biome.SPARSE_JUNGLE
                || biome == Biome.BAMBOO_JUNGLE) {
            return "forests";
        } else if (biome == Biome.PLAINS || biome == Biome.SUNFLOWER_PLAINS || biome == Biome.SNOWY_PLAINS) {
            return "plains";
        } else if (biome == Biome.DESERT || biome == Biome.SAVANNA || biome == Biome.SAVANNA_PLATEAU
                || biome == Biome.WINDSWEPT_SAVANNA || biome == Biome.BADLANDS
                || biome == Biome.ERODED_BADLANDS || biome == Biome.WOODED_BADLANDS) {
            return "dry_lands";
        } else if (biome == Biome.SWAMP || biome == Biome.MANGROVE_SWAMP) {
            return "wetlands";
        } else if (biome == Biome.RIVER || biome == Biome.FROZEN_RIVER
                || biome == Biome.DRIPSTONE_CAVES || biome == Biome.LUSH_CAVES || biome == Biome.DEEP_DARK) {
            return "valleys";
        } else if (biome == Biome.MUSHROOM_FIELDS || biome == Biome.ICE_SPIKES || (PALE_GARDEN_BIOME.isPresent() && PALE_GARDEN_BIOME.get() == biome)) {
            return "special";
        } else {
            return "plains"; // Default
        }
    }

    /**
     * Generate smooth transition between different biome terrains
     * 在不同生物群系地形之间生成平滑过渡
     */
    public double getSmoothedTerrainHeight(double x, double z, 
                                         Biome primaryBiome, Biome[] neighborBiomes, double[] weights) {
        // Computes a weighted mean of per-biome heights at one point, with the primary biome at a
        // fixed weight of 0.5. Example: primary height 10 and one neighbour height 20 with weight
        // 0.5 give (10 * 0.5 + 20 * 0.5) / 1.0 = 15. Both arrays must be non-null; pairs are read
        // up to the shorter length, and null biomes or weights of zero or less are skipped.
        double totalHeight = 0;
        double totalWeight = 0;

        // Primary biome gets base weight
        totalHeight += getTerrainHeight(x, z, primaryBiome) * 0.5;
        totalWeight += 0.5;

        // Blend with neighboring biomes based on provided weights
        for (int i = 0; i < neighborBiomes.length && i < weights.length; i++) {
            if (neighborBiomes[i] != null && weights[i] > 0) {
                totalHeight += getTerrainHeight(x, z, neighborBiomes[i]) * weights[i];
                totalWeight += weights[i];
            }
        }

        return totalWeight > 0 ? totalHeight / totalWeight : getTerrainHeight(x, z, primaryBiome);
    }

    @Override
    public double noise2D(double x, double z) {
        // The NoiseGenerator methods here pass straight to the base generator, so they carry no
        // contour, detail, ridge or biome shaping.
        return baseGenerator.noise2D(x, z);
    }

    @Override
    public double noise3D(double x, double y, double z) {
        return baseGenerator.noise3D(x, y, z);
    }

    @Override
    public double[][][] getNoise4x4x4Grid(int chunkX, int chunkY, int chunkZ) {
        return baseGenerator.getNoise4x4x4Grid(chunkX, chunkY, chunkZ);
    }

    @Override
    public void setSeed(long seed) {
        // Uses the same multipliers as the constructor, so the three shaping fields stay distinct
        // from each other; their frequency and other settings are kept.
        baseGenerator.setSeed(seed);
        contourNoise.setSeed((int)(seed * 2));
        detailNoise.setSeed((int)(seed * 3));
        ridgeNoise.setSeed((int)(seed * 4));
        heightCache.clear();
    }

    @Override
    public void setFrequency(double frequency) {
        // This setter and the ones below change only the base generator; the contour, detail and
        // ridge fields keep the values read from ConfigManager.
        baseGenerator.setFrequency(frequency);
    }

    @Override
    public void setOctaves(int octaves) {
        baseGenerator.setOctaves(octaves);
    }

    @Override
    public void setLacunarity(double lacunarity) {
        baseGenerator.setLacunarity(lacunarity);
    }

    @Override
    public void setGain(double gain) {
        baseGenerator.setGain(gain);
    }

    @Override
    public void setNoiseType(int noiseType) {
        baseGenerator.setNoiseType(noiseType);
    }

    @Override
    public void setFractalType(int fractalType) {
        baseGenerator.setFractalType(fractalType);
    }

    /**
     * Clears the base generator's grid cache as well as this class's height cache.
     */
    public void clearCache() {
        baseGenerator.clearCache();
        heightCache.clear();
    }

    public long getSeed() {
        return seed;
    }
}
