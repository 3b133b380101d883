/*
 * Post-generation surface blending for one chunk: a first pass finds each column's highest solid
 * block and the biome there, and a second pass may overwrite that single surface block with a
 * neighbouring biome group's material. Neighbouring groups are searched for only inside the same
 * 16x16 chunk, within BIOME_BLEND_RADIUS columns, and the odds fall off with distance to the
 * nearest matching column. Chances come from the static tables, and the block placed may be an
 * intermediate such as coarse dirt or cobblestone. The Random passed to populate drives every
 * roll, so the order of calls fixes the outcome.
 */
package com.lanridor.plugin.generation.populators;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.config.ConfigManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Populator that blends biomes by replacing individual blocks at biome transitions
 * and using coarse dirt at certain transitions
 */
public class BiomeBlendingPopulator extends BlockPopulator {
    
    private final LanridorPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Half-width of the square scanned for neighbours and also the distance at which the proximity
     * factor reaches zero; with 5, a column sees up to 11x11 columns, clipped at the chunk edges.
     */
    private static final int BIOME_BLEND_RADIUS = 5;
    /**
     * Used as the bound of random.nextInt in selectBlendMaterial, so the intermediate branch,
     * cobblestone as well as coarse dirt, is taken on a roll of 0 out of 0..2.
     */
    private static final int COARSE_DIRT_TRANSITION_CHANCE = 3; // 1/3 chance for an intermediate material
    
    // Biome groups by material
    private static final Set<Biome> SAND_BIOMES = new HashSet<>(Arrays.asList(
        Biome.DESERT, Biome.BEACH, Biome.SNOWY_BEACH
    ));
    
    private static final Set<Biome> RED_SAND_BIOMES = new HashSet<>(Arrays.asList(
        Biome.BADLANDS, Biome.ERODED_BADLANDS
    ));
    
    /**
     * SNOWY_BEACH is also in SAND_BIOMES, and getMaterialType checks sand first, so such a column
     * counts as sand; a snowy beach neighbour still matches when the snow group is scanned.
     */
    private static final Set<Biome> SNOW_BIOMES = new HashSet<>(Arrays.asList(
        Biome.SNOWY_PLAINS, Biome.SNOWY_TAIGA, Biome.ICE_SPIKES, Biome.FROZEN_PEAKS,
        Biome.SNOWY_SLOPES, Biome.GROVE, Biome.FROZEN_OCEAN, Biome.DEEP_FROZEN_OCEAN,
        Biome.FROZEN_RIVER, Biome.SNOWY_BEACH
    ));
    
    private static final Set<Biome> MYCELIUM_BIOMES = new HashSet<>(Arrays.asList(
        Biome.MUSHROOM_FIELDS
    ));
    
    private static final Set<Biome> PODZOL_BIOMES = new HashSet<>(Arrays.asList(
        Biome.BAMBOO_JUNGLE, Biome.OLD_GROWTH_SPRUCE_TAIGA, Biome.OLD_GROWTH_PINE_TAIGA
    ));
    
    private static final Set<Biome> MUD_BIOMES = new HashSet<>(Arrays.asList(
        Biome.MANGROVE_SWAMP
    ));
    
    private static final Set<Biome> STONE_BIOMES = new HashSet<>(Arrays.asList(
        Biome.STONY_PEAKS, Biome.STONY_SHORE, Biome.WINDSWEPT_HILLS,
        Biome.WINDSWEPT_FOREST, Biome.WINDSWEPT_GRAVELLY_HILLS
    ));
    
    /**
     * WINDSWEPT_GRAVELLY_HILLS is also a stone biome, and stone is tested first, so a column is
     * typed GRAVEL only when its surface block is gravel; as a neighbour the biome matches both
     * groups.
     */
    private static final Set<Biome> GRAVEL_BIOMES = new HashSet<>(Arrays.asList(
        Biome.WINDSWEPT_GRAVELLY_HILLS
    ));
    
    private static final Set<Biome> COARSE_DIRT_BIOMES = new HashSet<>(Arrays.asList(
        Biome.SAVANNA, Biome.SAVANNA_PLATEAU, Biome.WINDSWEPT_SAVANNA
    ));
    
    /**
     * Enum for different material types
     */
    private enum MaterialType {
        /**
         * GRASS is the fallback from getMaterialType and has no biome set, so it is never chosen
         * as the neighbouring type.
         */
        GRASS(Material.GRASS_BLOCK),
        SAND(Material.SAND),
        RED_SAND(Material.RED_SAND),
        SNOW(Material.SNOW_BLOCK),
        MYCELIUM(Material.MYCELIUM),
        PODZOL(Material.PODZOL),
        MUD(Material.MUD),
        STONE(Material.STONE),
        GRAVEL(Material.GRAVEL),
        COARSE_DIRT(Material.COARSE_DIRT);
        
        private final Material material;
        
        MaterialType(Material material) {
            this.material = material;
        }
        
        public Material getMaterial() {
            return material;
        }
    }
    
    // Blend chance tables - each material blends with grass with different probabilities
    private static final Map<MaterialType, Double> BLEND_CHANCES_TO_GRASS = new HashMap<>();
    private static final Map<MaterialType, Double> BLEND_CHANCES_FROM_GRASS = new HashMap<>();
    /**
     * Keys are the current type's name, an underscore and the other type's name, as built in
     * calculateBlendChance; pairs absent here get 0.15.
     */
    private static final Map<String, Double> CROSS_MATERIAL_BLENDS = new HashMap<>();
    
    static {
        // Used when the current surface is grass, keyed by the neighbouring material
        BLEND_CHANCES_TO_GRASS.put(MaterialType.SAND, 0.45);
        BLEND_CHANCES_TO_GRASS.put(MaterialType.RED_SAND, 0.40);
        BLEND_CHANCES_TO_GRASS.put(MaterialType.SNOW, 0.50);
        BLEND_CHANCES_TO_GRASS.put(MaterialType.MYCELIUM, 0.30);
        BLEND_CHANCES_TO_GRASS.put(MaterialType.PODZOL, 0.35);
        BLEND_CHANCES_TO_GRASS.put(MaterialType.MUD, 0.40);
        BLEND_CHANCES_TO_GRASS.put(MaterialType.STONE, 0.25);
        BLEND_CHANCES_TO_GRASS.put(MaterialType.GRAVEL, 0.30);
        BLEND_CHANCES_TO_GRASS.put(MaterialType.COARSE_DIRT, 0.45);
        
        // Used when the neighbouring material is grass, keyed by the current material
        BLEND_CHANCES_FROM_GRASS.put(MaterialType.SAND, 0.35);
        BLEND_CHANCES_FROM_GRASS.put(MaterialType.RED_SAND, 0.30);
        BLEND_CHANCES_FROM_GRASS.put(MaterialType.SNOW, 0.25);
        BLEND_CHANCES_FROM_GRASS.put(MaterialType.MYCELIUM, 0.20);
        BLEND_CHANCES_FROM_GRASS.put(MaterialType.PODZOL, 0.25);
        BLEND_CHANCES_FROM_GRASS.put(MaterialType.MUD, 0.30);
        BLEND_CHANCES_FROM_GRASS.put(MaterialType.STONE, 0.15);
        BLEND_CHANCES_FROM_GRASS.put(MaterialType.GRAVEL, 0.20);
        BLEND_CHANCES_FROM_GRASS.put(MaterialType.COARSE_DIRT, 0.35);
        
        // Cross-material blends
        CROSS_MATERIAL_BLENDS.put("SAND_RED_SAND", 0.40);
        CROSS_MATERIAL_BLENDS.put("RED_SAND_SAND", 0.35);
        CROSS_MATERIAL_BLENDS.put("SNOW_STONE", 0.30);
        CROSS_MATERIAL_BLENDS.put("STONE_SNOW", 0.25);
        CROSS_MATERIAL_BLENDS.put("MUD_PODZOL", 0.35);
        CROSS_MATERIAL_BLENDS.put("PODZOL_MUD", 0.30);
        CROSS_MATERIAL_BLENDS.put("STONE_GRAVEL", 0.45);
        CROSS_MATERIAL_BLENDS.put("GRAVEL_STONE", 0.40);
        CROSS_MATERIAL_BLENDS.put("COARSE_DIRT_SAND", 0.50);
        CROSS_MATERIAL_BLENDS.put("SAND_COARSE_DIRT", 0.45);
    }
    
    /**
     * Caches the config manager; the enable flag is still read on every populate call, so changing
     * it affects chunks populated afterwards.
     */
    public BiomeBlendingPopulator(LanridorPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }
    
    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, 
                        @NotNull LimitedRegion limitedRegion) {
        if (!configManager.isBiomeEnhancementsEnabled()) {
            return;
        }
        
        World world = limitedRegion.getWorld();
        if (world == null) return;
        
        int minY = world.getMinHeight();
        // maxY is exclusive: findSurfaceLevel starts one block below it.
        int maxY = world.getMaxHeight();
        
        // First pass: collect biome and surface information for the entire chunk
        Biome[][] biomeMap = new Biome[16][16];
        // Both maps are indexed by local x and z; surfaceYMap holds minY - 1 for columns with no
        // solid block.
        int[][] surfaceYMap = new int[16][16];
        
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = chunkX * 16 + x;
                int worldZ = chunkZ * 16 + z;
                
                // Find highest solid block
                int surfaceY = findSurfaceLevel(limitedRegion, worldX, worldZ, minY, maxY);
                surfaceYMap[x][z] = surfaceY;
                
                if (surfaceY >= minY) {
                    biomeMap[x][z] = limitedRegion.getBiome(worldX, surfaceY, worldZ);
                } else {
                    // THE_VOID belongs to no group, so a column without a surface never counts as
                    // a neighbour of any type.
                    biomeMap[x][z] = Biome.THE_VOID;
                }
            }
        }
        
        // Second pass: check for biome transitions and apply blending
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = chunkX * 16 + x;
                int worldZ = chunkZ * 16 + z;
                int surfaceY = surfaceYMap[x][z];
                
                // All biome data is gathered before any block changes, and blending only changes
                // blocks, so writes in this pass never alter the neighbours later columns see.
                if (surfaceY < minY) continue;
                
                Biome currentBiome = biomeMap[x][z];
                // The surface block can decide the current type when the biome belongs to no
                // group, e.g. a sand block in a plains column counts as SAND.
                Material surfaceMaterial = limitedRegion.getType(worldX, surfaceY, worldZ);
                
                // Check for blending with each biome type
                applyBiomeBlending(limitedRegion, worldX, worldZ, surfaceY, currentBiome, 
                                 surfaceMaterial, biomeMap, x, z, random);
            }
        }
    }
    
    /**
     * Apply biome blending at a specific location
     */
    private void applyBiomeBlending(LimitedRegion limitedRegion, int worldX, int worldZ, int surfaceY,
                                   Biome currentBiome, Material surfaceMaterial, Biome[][] biomeMap,
                                   int x, int z, Random random) {
        
        // Determine current material type
        MaterialType currentMaterialType = getMaterialType(currentBiome, surfaceMaterial);
        
        // Check for biome transitions based on current material type
        for (MaterialType otherType : MaterialType.values()) {
            // Types are tried in enum declaration order and the loop stops at the first successful
            // roll, so earlier types such as SAND get the first chance; if every roll fails the
            // column stays unchanged.
            if (otherType == currentMaterialType) continue;
            
            // Get biomes that use this material type
            Set<Biome> otherBiomes = getBiomesForMaterialType(otherType);
            if (otherBiomes.isEmpty()) continue;
            
            // The square test includes the column itself, and a match on a diagonal corner passes
            // here yet gets a proximity factor of 0. Example: a snowy taiga column with a sand top
            // is typed SAND and is near snow at distance 0.
            boolean nearOtherType = isNearBiomeType(biomeMap, x, z, otherBiomes, BIOME_BLEND_RADIUS);
            
            if (nearOtherType) {
                // Example: a grass column whose nearest desert column is 3 blocks away along x
                // gets 0.45 * (1 - 3/5) = 0.18.
                double blendChance = calculateBlendChance(currentMaterialType, otherType, biomeMap, x, z, otherBiomes);
                
                // nextDouble is drawn only for types found nearby, so the number of draws per
                // column depends on its surroundings.
                if (random.nextDouble() < blendChance) {
                    Material newMaterial = selectBlendMaterial(currentMaterialType, otherType, random);
                    // Only the block at surfaceY is replaced; blocks beneath keep their material.
                    limitedRegion.setType(worldX, surfaceY, worldZ, newMaterial);
                    break; // Only apply one blend per location
                }
            }
        }
    }
    
    /**
     * Determine material type from biome and surface material
     */
    private MaterialType getMaterialType(Biome biome, Material surfaceMaterial) {
        // Check biomes first
        if (SAND_BIOMES.contains(biome) || surfaceMaterial == Material.SAND) {
            return MaterialType.SAND;
        }
        // Each test accepts either the biome group or the surface block and the first match wins,
        // so a desert column is SAND even when its top block is stone.
        if (RED_SAND_BIOMES.contains(biome) || surfaceMaterial == Material.RED_SAND) {
            return MaterialType.RED_SAND;
        }
        if (SNOW_BIOMES.contains(biome) || surfaceMaterial == Material.SNOW_BLOCK) {
            return MaterialType.SNOW;
        }
        if (MYCELIUM_BIOMES.contains(biome) || surfaceMaterial == Material.MYCELIUM) {
            return MaterialType.MYCELIUM;
        }
        if (PODZOL_BIOMES.contains(biome) || surfaceMaterial == Material.PODZOL) {
            return MaterialType.PODZOL;
        }
        if (MUD_BIOMES.contains(biome) || surfaceMaterial == Material.MUD) {
            return MaterialType.MUD;
        }
        if (STONE_BIOMES.contains(biome) || surfaceMaterial == Material.STONE) {
            return MaterialType.STONE;
        }
        if (GRAVEL_BIOMES.contains(biome) || surfaceMaterial == Material.GRAVEL) {
            return MaterialType.GRAVEL;
        }
        if (COARSE_DIRT_BIOMES.contains(biome) || surfaceMaterial == Material.COARSE_DIRT) {
            return MaterialType.COARSE_DIRT;
        }
        
        // Anything matching no group, such as ordinary grass or dirt surfaces, is treated as
        // GRASS.
        return MaterialType.GRASS;
    }
    
    /**
     * Get biomes that use a specific material type
     */
    private Set<Biome> getBiomesForMaterialType(MaterialType materialType) {
        // Returns the shared static sets, so callers must not modify them; GRASS falls to the
        // default and gets a new empty set.
        switch (materialType) {
            case SAND: return SAND_BIOMES;
            case RED_SAND: return RED_SAND_BIOMES;
            case SNOW: return SNOW_BIOMES;
            case MYCELIUM: return MYCELIUM_BIOMES;
            case PODZOL: return PODZOL_BIOMES;
            case MUD: return MUD_BIOMES;
            case STONE: return STONE_BIOMES;
            case GRAVEL: return GRAVEL_BIOMES;
            case COARSE_DIRT: return COARSE_DIRT_BIOMES;
            default: return new HashSet<>();
        }
    }
    
    /**
     * Calculate blend chance for transition between material types
     */
    private double calculateBlendChance(MaterialType currentType, MaterialType otherType, 
                                      Biome[][] biomeMap, int x, int z, Set<Biome> otherBiomes) {
        // Base blend chance by distance to other biome
        double proximityFactor = getProximityFactor(biomeMap, x, z, otherBiomes, BIOME_BLEND_RADIUS);
        
        // Special handling for grass transitions
        if (currentType == MaterialType.GRASS) {
            // Every branch multiplies by the same factor, so a table value is the chance right
            // beside the other group and falls linearly to 0 at BIOME_BLEND_RADIUS.
            return BLEND_CHANCES_TO_GRASS.getOrDefault(otherType, 0.20) * proximityFactor;
        }
        if (otherType == MaterialType.GRASS) {
            return BLEND_CHANCES_FROM_GRASS.getOrDefault(currentType, 0.20) * proximityFactor;
        }
        
        // For non-grass transitions, use cross-material blend chances
        String transitionKey = currentType.name() + "_" + otherType.name();
        // Keys are directional: a sand column near red sand uses SAND_RED_SAND (0.40), a red sand
        // column near sand uses RED_SAND_SAND (0.35).
        Double crossBlend = CROSS_MATERIAL_BLENDS.get(transitionKey);
        if (crossBlend != null) {
            return crossBlend * proximityFactor;
        }
        
        // Default low chance for unspecified transitions
        return 0.15 * proximityFactor;
    }
    
    /**
     * Select which material to blend towards
     */
    private Material selectBlendMaterial(MaterialType currentType, MaterialType otherType, Random random) {
        // Special case for sand/red sand transition
        if ((currentType == MaterialType.SAND && otherType == MaterialType.RED_SAND) ||
            (currentType == MaterialType.RED_SAND && otherType == MaterialType.SAND)) {
            // Sand and red sand always swap directly to the other sand and never reach the
            // intermediate roll, so no random draw is made for them here.
            return otherType.getMaterial();
        }
        
        // Sometimes use an intermediate material instead
        if (random.nextInt(COARSE_DIRT_TRANSITION_CHANCE) == 0) {
            // Stone/grass transitions use cobblestone
            if ((currentType == MaterialType.STONE || otherType == MaterialType.STONE) &&
                (currentType == MaterialType.GRASS || otherType == MaterialType.GRASS)) {
                return Material.COBBLESTONE; // Stone transitions to cobblestone as intermediate
            }
            // Snow/grass transitions use coarse dirt
            if ((currentType == MaterialType.SNOW || otherType == MaterialType.SNOW) &&
                (currentType == MaterialType.GRASS || otherType == MaterialType.GRASS)) {
                return Material.COARSE_DIRT;
            }
            // Every other pair that takes the intermediate roll, e.g. mud beside podzol, gets
            // coarse dirt.
            return Material.COARSE_DIRT;
        }
        
        // Default to the other biome's material
        return otherType.getMaterial();
    }
    
    /**
     * Find the surface level (highest solid block)
     */
    private int findSurfaceLevel(LimitedRegion limitedRegion, int x, int z, int minY, int maxY) {
        // Scans downward from the top so the first hit is the highest; any block that isSolid
        // reports can be the surface, and a column with none costs a full-height scan.
        for (int y = maxY - 1; y >= minY; y--) {
            Material material = limitedRegion.getType(x, y, z);
            if (material.isSolid() && !material.isAir()) {
                return y;
            }
        }
        // minY - 1 means no solid block in range; populate skips such columns.
        return minY - 1;
    }
    
    /**
     * Check if a location is near a biome type
     */
    private boolean isNearBiomeType(Biome[][] biomeMap, int centerX, int centerZ, 
                                   Set<Biome> biomeTypes, int radius) {
        // Bounds are clamped to 0..15, so only columns of this chunk are seen and a transition
        // just across a chunk border is not detected from this side; null cells are skipped.
        for (int x = Math.max(0, centerX - radius); x <= Math.min(15, centerX + radius); x++) {
            for (int z = Math.max(0, centerZ - radius); z <= Math.min(15, centerZ + radius); z++) {
                if (x >= 0 && x < 16 && z >= 0 && z < 16 && 
                    biomeMap[x][z] != null && biomeTypes.contains(biomeMap[x][z])) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Check if a location is near a non-biome type
     */
    private boolean isNearNonBiomeType(Biome[][] biomeMap, int centerX, int centerZ, 
                                      Set<Biome> biomeTypes, int radius) {
        // Mirror of isNearBiomeType: true as soon as any column in the clipped square is outside
        // the set.
        for (int x = Math.max(0, centerX - radius); x <= Math.min(15, centerX + radius); x++) {
            for (int z = Math.max(0, centerZ - radius); z <= Math.min(15, centerZ + radius); z++) {
                if (x >= 0 && x < 16 && z >= 0 && z < 16 && 
                    biomeMap[x][z] != null && !biomeTypes.contains(biomeMap[x][z])) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Get proximity factor (0.0 to 1.0) based on distance to biome type
     */
    private double getProximityFactor(Biome[][] biomeMap, int centerX, int centerZ, 
                                     Set<Biome> biomeTypes, int radius) {
        // Measures the distance to the nearest column inside the set.
        return getProximityFactor(biomeMap, centerX, centerZ, biomeTypes, radius, false);
    }
    
    /**
     * Get proximity factor (0.0 to 1.0) based on distance to biome type
     */
    private double getProximityFactor(Biome[][] biomeMap, int centerX, int centerZ, 
                                     Set<Biome> biomeTypes, int radius, boolean invert) {
        // Starts one past the largest accepted squared distance, so with radius 5 a value of 26
        // left unchanged means no match within the circle.
        double closestDistSq = radius * radius + 1;
        
        for (int x = Math.max(0, centerX - radius); x <= Math.min(15, centerX + radius); x++) {
            for (int z = Math.max(0, centerZ - radius); z <= Math.min(15, centerZ + radius); z++) {
                if (x >= 0 && x < 16 && z >= 0 && z < 16 && biomeMap[x][z] != null) {
                    // With invert set, the nearest column outside the set is measured instead.
                    boolean isMatch = invert ? !biomeTypes.contains(biomeMap[x][z]) : biomeTypes.contains(biomeMap[x][z]);
                    
                    if (isMatch) {
                        double distSq = (x - centerX) * (x - centerX) + (z - centerZ) * (z - centerZ);
                        if (distSq < closestDistSq) {
                            closestDistSq = distSq;
                        }
                    }
                }
            }
        }
        
        // Only matches within the circle count: a match at offsets (4,4) has squared distance 32 >
        // 25 and gives 0.
        if (closestDistSq > radius * radius) return 0.0;
        
        // Linear falloff: distance 0 gives 1.0, distance 3 gives 0.4, distance 5 gives 0.0.
        return 1.0 - (Math.sqrt(closestDistSq) / radius);
    }
}
