/*
 * Applies configured island rules to an island structure that has already been placed in a world.
 * processIslandRulesForPlacedStructure shuffles the rules and picks the first one whose file-name
 * pattern matches and whose chance roll succeeds. It then rewrites blocks inside the island's box,
 * places and re-themes attachment structures beside the island, and may hand the island to the
 * island populator to spawn a villager. Every block walk maps unrotated schematic coordinates to
 * the world through transformToWorldCoordinates, using the island's stored rotation and mirror.
 * The one Random drives the shuffle, the chance rolls and attachment placement.
 */
package com.lanridor.plugin.services;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.config.ConfigManager;
import com.lanridor.plugin.config.islands.AttachmentConfig;
import com.lanridor.plugin.config.islands.IslandRule;
import com.lanridor.plugin.config.islands.IslandStructureConfig;
import com.lanridor.plugin.config.islands.MainIslandModification;
import com.lanridor.plugin.config.islands.MaterialReplacementRule;
import com.lanridor.plugin.config.islands.PlacementConfig;
import com.lanridor.plugin.data.PlacedStructureData;
import com.lanridor.plugin.generation.LanridorChunkGenerator;
import com.lanridor.plugin.generation.populators.IslandStructurePopulator;
import com.lanridor.plugin.utils.StructureUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only the plugin and one Random, with no per-island state between calls; each call works
 * from the PlacedStructureData it is given and reloads the schematic from the plugin data folder
 * wherever it needs the size.
 */
public class StructureModificationService {

    private final LanridorPlugin plugin;
    /**
     * Shared by the rule shuffle, each rule's chance roll and each attachment's placement; it is
     * created without a seed, so results differ from run to run.
     */
    private final Random random = new Random();
    /**
     * Group 1 is everything before an optional "_island_villager" suffix and the ".nbt" extension;
     * because the group is lazy, the suffix is split off when present, so
     * "desert_island_villager.nbt" and "desert.nbt" both give "desert", while a name without
     * ".nbt" does not match.
     */
    private static final Pattern ISLAND_THEME_PATTERN = Pattern.compile("^(.*?)(?:_island_villager)?\\.nbt$");

    public StructureModificationService(LanridorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns early when the config or its rules are missing. Otherwise it applies at most one
     * rule per call, because the loop breaks after the first rule that both matches and passes its
     * chance roll. The villager step runs only if that applied rule asks for it.
     */
    public void processIslandRulesForPlacedStructure(PlacedStructureData mainIslandData, World world) {
        ConfigManager configManager = plugin.getConfigManager();
        if (configManager == null) {
            plugin.getLogger().severe("[StructureMod] ConfigManager is null!");
            return;
        }
        IslandStructureConfig islandConfig = configManager.getIslandStructureConfig();

        // An empty rule list counts as no rules, so nothing is modified and no villager is
        // spawned.
        if (islandConfig == null || islandConfig.getIsland_structure_rules() == null || islandConfig.getIsland_structure_rules().isEmpty()) {
            plugin.getLogger().fine("[StructureMod] No island structure rules defined or loaded. Skipping modifications for: " + mainIslandData.getSchematicPath());
            return;
        }

        // The origin's chunk is the centre of the 3x3 chunk area scanned below.
        Chunk originChunkForScan = mainIslandData.getOrigin().getChunk();
        int originScanCX = originChunkForScan.getX();
        int originScanCZ = originChunkForScan.getZ();

        // Scans the loaded chunks around the island for a Lectern; the result is currently unused.
        boolean lecternFoundInGlobalScan = false;
        for (int cx = originScanCX - 1; cx <= originScanCX + 1; cx++) {
            for (int cz = originScanCZ - 1; cz <= originScanCZ + 1; cz++) {
                // Chunks that are not loaded are skipped rather than loaded, so the scan only sees
                // chunks already in memory.
                if (!world.isChunkLoaded(cx, cz)) {
                    plugin.getLogger().fine("[StructureMod-LecternScan] Chunk " + cx + "," + cz + " not loaded for Lectern scan of " + mainIslandData.getSchematicPath());
                    continue;
                }
                Chunk currentScanChunk = world.getChunkAt(cx, cz);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // Each column is walked over the full world height, from getMinHeight up
                        // to but not including getMaxHeight.
                        for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                            Block scannedBlock = currentScanChunk.getBlock(x, y, z);
                            if (scannedBlock.getType() == Material.LECTERN) {
                                lecternFoundInGlobalScan = true;
                            }
                        }
                    }
                }
            }
        }

        Location placedWorkstationLocation = null; // This will hold the location of the Lectern if replaced
        boolean shouldSpawnVillagerForRule = false;

        // Shuffling a copy leaves the config's own list in its order; the shuffle makes the chosen
        // rule random when several patterns match the same island.
        List<IslandRule> rules = new ArrayList<>(islandConfig.getIsland_structure_rules());
        Collections.shuffle(rules, random);

        for (IslandRule rule : rules) {
            if (!matchesRulePattern(mainIslandData, rule)) {
                continue;
            }
            // application_chance is compared with a uniform value in [0,1), so 0.25 applies about
            // one try in four, 0 never applies and 1 or more always applies; a matching rule that
            // fails its roll is passed over and the next shuffled rule is tried.
            if (random.nextDouble() < rule.getApplication_chance()) {
                plugin.getLogger().fine("[StructureMod] Applying rule '" + rule.getName() + "' for island: " + mainIslandData.getSchematicPath());
                // This is the last lectern replaced by a modification of the rule, or null when
                // no lectern was replaced.
                placedWorkstationLocation = applyMainIslandModifications(mainIslandData, rule, world);
                // Only the applied rule's flag counts; if no rule applies the flag stays false and
                // no villager is spawned.
                shouldSpawnVillagerForRule = rule.isSpawn_villager();

                String mainIslandTheme = extractThemeFromSchematicPath(mainIslandData.getSchematicPath());
                // Attachments are handled after the main island's blocks are modified, and they
                // are themed with the main island's theme.
                processAttachments(mainIslandData, rule, mainIslandTheme, islandConfig, world);
                break;
            }
        }

        if (shouldSpawnVillagerForRule) {
            plugin.getLogger().fine("[StructureMod] Rule indicated villager spawn. Attempting with workstation: " + (placedWorkstationLocation != null ? placedWorkstationLocation.toVector() : "null (will search)"));
            // The workstation location may be null, and is then passed to the populator as null.
            attemptVillagerSpawning(mainIslandData, world, placedWorkstationLocation);
        } else {
            plugin.getLogger().fine("[StructureMod] No rule applied or applied rule did not specify villager spawn for: " + mainIslandData.getSchematicPath());
        }
    }

    /**
     * Matches the file name only, not the directories. Each '*' becomes '.*' but other regex
     * characters keep their meaning, so a '.' matches any character, and the whole name must
     * match: "forest_*.nbt" matches "forest_small.nbt" but not "big_forest_small.nbt".
     */
    private boolean matchesRulePattern(PlacedStructureData mainIslandData, IslandRule rule) {
        String schematicName = Paths.get(mainIslandData.getSchematicPath()).getFileName().toString();
        String regex = rule.getMain_island_schematic_pattern().replace("*", ".*");
        return schematicName.matches(regex);
    }

    /**
     * Returns the last replaced lectern's location: null when the rule has no modifications, the
     * schematic cannot be loaded, or no lectern was replaced.
     */
    @Nullable
    private Location applyMainIslandModifications(PlacedStructureData mainIslandData, IslandRule rule, World world) {
        // A rule with no modifications changes nothing and reports no workstation.
        if (rule.getMain_island_modifications() == null || rule.getMain_island_modifications().isEmpty()) {
            return null;
        }
        plugin.getLogger().fine("[StructureMod] Applying main island modifications for rule: " + rule.getName());
        Location lastModifiedLocation = null; // This will be the location of the last replaced lectern

        StructureManager structureManager = Bukkit.getStructureManager();
        // The schematic path is resolved against the plugin data folder; only the structure's size
        // is used from the loaded file.
        File schematicFile = new File(plugin.getDataFolder(), mainIslandData.getSchematicPath());
        Structure structure;
        try {
            structure = structureManager.loadStructure(schematicFile);
        } catch (IOException e) {
            plugin.getLogger().severe("[StructureMod] Failed to load structure for modification: " + mainIslandData.getSchematicPath() + " - " + e.getMessage());
            return null;
        }

        // The size is in the structure's own unrotated axes; each position in that box is mapped
        // to its world location before the block is read.
        BlockVector originalSize = structure.getSize();
        Location origin = mainIslandData.getOrigin();
        StructureRotation rotation = mainIslandData.getRotation();
        Mirror mirror = mainIslandData.getMirror();

        // Modifications run in config order, and each one rescans the whole box, so a later
        // modification sees the blocks an earlier one changed. Types other than
        // REPLACE_BLOCKS_IN_BOUNDS are passed over without a log.
        for (MainIslandModification mod : rule.getMain_island_modifications()) {
            if ("REPLACE_BLOCKS_IN_BOUNDS".equalsIgnoreCase(mod.getType())) {
                // matchMaterial returns null for a name it does not know; either name failing
                // skips only this modification.
                Material findMaterial = Material.matchMaterial(mod.getFind_material());
                Material replaceWithMaterial = Material.matchMaterial(mod.getReplace_with_material());

                if (findMaterial == null || replaceWithMaterial == null) {
                    plugin.getLogger().warning("[StructureMod] Invalid materials in modification rule: " + mod.getFind_material() + " -> " + mod.getReplace_with_material());
                    continue;
                }

                if (findMaterial == Material.LECTERN) {
                    Vector assumedLecternSchematicPos = new Vector(10, 10, 7);
                    transformToWorldCoordinates(assumedLecternSchematicPos, origin, originalSize, rotation, mirror);
                }

                int replacedCount = 0;
                // A null maximum means no limit; a maximum of 0 makes the loops stop before
                // replacing anything.
                int maxToReplace = mod.getMax_to_replace() == null ? Integer.MAX_VALUE : mod.getMax_to_replace();

                // Scans layer by layer with y outermost, so under a limit the blocks replaced are
                // the first ones in that order: lowest y, then lowest x, then lowest z.
                for (int y = 0; y < originalSize.getBlockY(); y++) {
                    for (int x = 0; x < originalSize.getBlockX(); x++) {
                        for (int z = 0; z < originalSize.getBlockZ(); z++) {
                            // The same limit test appears after the z and x loops as well, because
                            // a Java break only leaves the innermost loop.
                            if (replacedCount >= maxToReplace) break;

                            Vector relativePos = new Vector(x, y, z);
                            Location worldLoc = transformToWorldCoordinates(relativePos, origin, originalSize, rotation, mirror);
                            Block block = world.getBlockAt(worldLoc);

                            if (block.getType() == findMaterial) {
                                if (findMaterial == Material.LECTERN) {
                                    lastModifiedLocation = worldLoc; // The replaced lectern is the villager's workstation
                                }

                                // The old data is read before setType, because setType gives the
                                // block the new material's default data.
                                BlockData originalData = block.getBlockData();
                                // The false flag swaps the material without physics updates;
                                // physics is applied once the data has been settled below.
                                block.setType(replaceWithMaterial, false);
                                BlockData newData = block.getBlockData();

                                try {
                                    // Only the facing is carried over, and only when the new
                                    // material allows that face; otherwise the block keeps the new
                                    // material's default data.
                                    if (originalData instanceof Directional && newData instanceof Directional) {
                                        Directional originalDir = (Directional) originalData;
                                        Directional newDir = (Directional) newData;
                                        if (newDir.getFaces().contains(originalDir.getFacing())) {
                                            newDir.setFacing(originalDir.getFacing());
                                            block.setBlockData(newData, true);
                                        } else {
                                            // update(true, true) forces the state back onto the
                                            // block and applies physics, so neighbours react to
                                            // the swap even when no data was copied.
                                            block.getState().update(true, true);
                                        }
                                    } else {
                                        block.getState().update(true, true);
                                    }
                                } catch (Exception e) {
                                    plugin.getLogger().log(Level.WARNING, "[StructureMod] Error copying block data during replacement at " + worldLoc.toVector(), e);
                                    block.getState().update(true, true);
                                }

                                // Every swapped block is counted, including one whose data copy
                                // failed.
                                replacedCount++;
                                plugin.getLogger().finer("[StructureMod] Replaced " + findMaterial + " at " + worldLoc.toVector() + " with " + replaceWithMaterial);

                            }
                        }
                        if (replacedCount >= maxToReplace) break;
                    }
                    if (replacedCount >= maxToReplace) break;
                }
                plugin.getLogger().fine("[StructureMod] Replaced " + replacedCount + " blocks of " + findMaterial);
                // Warns only for a lectern modification that found nothing while its limit allowed
                // at least one, since then no workstation location comes back from this rule.
                if (findMaterial == Material.LECTERN && replacedCount == 0 && maxToReplace > 0) {
                    plugin.getLogger().warning("[StructureMod] Rule '" + rule.getName() + "' for island '" + mainIslandData.getSchematicPath() + "' intended to replace " + findMaterial + " but no blocks were replaced (expected to replace up to " + maxToReplace + "). Workstation may be missing or previously altered.");
                }
            }
        }
        // With several lecterns this is the last one replaced in scan order, that is the highest
        // y, then highest x, then highest z of the schematic box.
        return lastModifiedLocation;
    }

    /**
     * Places each of the rule's attachments next to the main island, then themes and records it. A
     * missing file, an origin that cannot be computed or a load or place error skips only that
     * attachment; the others are still tried.
     */
    private void processAttachments(PlacedStructureData mainIslandData, IslandRule rule, String mainIslandTheme, IslandStructureConfig config, World world) {
        if (rule.getAttachments() == null || rule.getAttachments().isEmpty()) {
            return;
        }
        plugin.getLogger().fine("[StructureMod] Processing attachments for rule: " + rule.getName() + " with theme: " + mainIslandTheme);
        StructureManager structureManager = Bukkit.getStructureManager();

        Location mainIslandOrigin = mainIslandData.getOrigin();
        StructureRotation mainIslandRotation = mainIslandData.getRotation();
        Mirror mainIslandMirror = mainIslandData.getMirror();

        // The main schematic is loaded again only to get its size for the island's world bounds.
        File mainSchematicFile = new File(plugin.getDataFolder(), mainIslandData.getSchematicPath());
        Structure mainStructure;
        try {
            mainStructure = structureManager.loadStructure(mainSchematicFile);
        } catch (IOException e) {
            plugin.getLogger().severe("[StructureMod] Failed to load main structure for attachment processing: " + mainIslandData.getSchematicPath() + " - " + e.getMessage());
            return;
        }
        BlockVector mainIslandOriginalSize = mainStructure.getSize();
        // The bounds follow the main island's rotation and mirror, so edges such as EAST refer to
        // world directions after rotation.
        BoundingBox mainIslandWorldBounds = calculateWorldBoundingBox(mainIslandOrigin, mainIslandOriginalSize, mainIslandRotation, mainIslandMirror);


        for (AttachmentConfig attachConfig : rule.getAttachments()) {
            File attachmentSchematicFile = new File(plugin.getDataFolder(), attachConfig.getSchematic_path());
            // A missing file is logged and skipped before any load is attempted.
            if (!attachmentSchematicFile.exists()) {
                plugin.getLogger().warning("[StructureMod] Attachment schematic not found: " + attachConfig.getSchematic_path());
                continue;
            }
            try {
                Structure attachmentStructure = structureManager.loadStructure(attachmentSchematicFile);
                BlockVector attachmentOriginalSize = attachmentStructure.getSize();
                Location attachmentOrigin = calculateAttachmentOrigin(attachConfig.getPlacement(), mainIslandWorldBounds, mainIslandOrigin, attachmentOriginalSize);

                if (attachmentOrigin == null) {
                    plugin.getLogger().warning("[StructureMod] Could not calculate valid origin for attachment '" + attachConfig.getId() + "'. Skipping.");
                    continue;
                }

                // Attachments are always placed unrotated and unmirrored, whatever the main
                // island's rotation; these same values are stored in attachmentData, which
                // themeAttachedStructure uses to find the attachment's blocks again.
                StructureRotation attachmentRotation = StructureRotation.NONE;
                Mirror attachmentMirror = Mirror.NONE;

                plugin.getLogger().fine("[StructureMod] Attempting to place attachment '" + attachConfig.getId() + "' from " + attachConfig.getSchematic_path() + " at " + attachmentOrigin.toVector());
                // Entities are included, palette 0 is used and integrity is 1.0, so every block of
                // the attachment is placed.
                attachmentStructure.place(attachmentOrigin, true, attachmentRotation, attachmentMirror, 0, 1.0f, random);

                PlacedStructureData attachmentData = new PlacedStructureData(
                        attachConfig.getSchematic_path(), "island_attachment",
                        attachmentOrigin, attachmentRotation, attachmentMirror, System.currentTimeMillis(), null
                );
                // Theming runs after placement, because it rewrites blocks that must already be in
                // the world.
                themeAttachedStructure(attachmentData, mainIslandTheme, attachConfig, config, world, attachmentOriginalSize);
                // Recorded under a name made of "island_attachment/" and the attachment id, so
                // attachments of different rules that share an id share that name.
                plugin.addPlacedStructureToDatabase("island_attachment/" + attachConfig.getId(), attachmentOrigin, attachConfig.getSchematic_path());

            } catch (IOException e) {
                plugin.getLogger().severe("[StructureMod] Failed to load/place attachment structure: " + attachConfig.getSchematic_path() + " - " + e.getMessage());
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "[StructureMod] Unexpected error processing attachment: " + attachConfig.getId(), e);
            }
        }
    }

    /**
     * Rewrites blocks inside the placed attachment so they match the main island's theme. Each
     * replacement rule names a source material directly and a target by category, which is looked
     * up in the theme's material map, or in the map named "default" when the theme has no map or
     * an empty one.
     */
    private void themeAttachedStructure(PlacedStructureData attachmentData, String mainIslandTheme, AttachmentConfig attachConfig, IslandStructureConfig config, World world, BlockVector attachmentOriginalSize) {
        if (attachConfig.getMaterial_replacements() == null || attachConfig.getMaterial_replacements().isEmpty()) {
            return;
        }
        plugin.getLogger().finer("[StructureMod] Theming attachment '" + attachConfig.getId() + "' based on main island theme: " + mainIslandTheme);

        Map<String, String> themeMaterials = config.getMaterial_theme_map().get(mainIslandTheme);
        if (themeMaterials == null || themeMaterials.isEmpty()) {
            plugin.getLogger().fine("[StructureMod] No specific theme materials found for '" + mainIslandTheme + "'. Using default for attachment '" + attachConfig.getId() + "'.");
            themeMaterials = config.getMaterial_theme_map().get("default");
            if (themeMaterials == null || themeMaterials.isEmpty()) {
                plugin.getLogger().warning("[StructureMod] Default theme materials not found! Cannot theme attachment '" + attachConfig.getId() + "'.");
                return;
            }
        }

        Location origin = attachmentData.getOrigin();
        StructureRotation rotation = attachmentData.getRotation();
        Mirror mirror = attachmentData.getMirror();

        // Each replacement rule rescans the whole attachment box, so a target written by one rule
        // can be the source of a later rule.
        for (MaterialReplacementRule repRule : attachConfig.getMaterial_replacements()) {
            Material sourceMaterial = Material.matchMaterial(repRule.getSource_material_in_attachment());
            String targetCategory = repRule.getTarget_material_category();
            // A category missing from the chosen map leaves the name null; the rule is then
            // reported below and skipped.
            String targetMaterialName = themeMaterials.get(targetCategory);

            if (sourceMaterial != null && targetMaterialName != null) {
                Material targetMaterial = Material.matchMaterial(targetMaterialName);
                if (targetMaterial == null) {
                    plugin.getLogger().warning("[StructureMod] Could not match target material name from theme map: " + targetMaterialName);
                    continue;
                }
                // A source equal to its target would rewrite blocks to themselves, so the scan is
                // skipped.
                if (sourceMaterial == targetMaterial) continue;

                plugin.getLogger().finer("[StructureMod] Theming attachment: Replacing " + sourceMaterial + " with " + targetMaterial);
                int replacedCount = 0;
                for (int y = 0; y < attachmentOriginalSize.getBlockY(); y++) {
                    for (int x = 0; x < attachmentOriginalSize.getBlockX(); x++) {
                        for (int z = 0; z < attachmentOriginalSize.getBlockZ(); z++) {
                            Vector relativePos = new Vector(x, y, z);
                            Location worldLoc = transformToWorldCoordinates(relativePos, origin, attachmentOriginalSize, rotation, mirror);
                            Block block = world.getBlockAt(worldLoc);

                            if (block.getType() == sourceMaterial) {
                                // The old data is read before setType, which gives the block the
                                // new material's default data.
                                BlockData originalData = block.getBlockData();
                                block.setType(targetMaterial, false);
                                BlockData newData = block.getBlockData();
                                // The branches are exclusive, so stairs, which are also
                                // directional and bisected, come first and keep facing, half and
                                // shape; other directional blocks keep facing and half.
                                try {
                                    if (originalData instanceof Stairs && newData instanceof Stairs) {
                                        Stairs originalStairs = (Stairs) originalData; Stairs newStairs = (Stairs) newData;
                                        if (newStairs.getFaces().contains(originalStairs.getFacing())) newStairs.setFacing(originalStairs.getFacing());
                                        newStairs.setHalf(originalStairs.getHalf()); newStairs.setShape(originalStairs.getShape());
                                    } else if (originalData instanceof Directional && newData instanceof Directional) {
                                        Directional originalDir = (Directional) originalData; Directional newDir = (Directional) newData;
                                        if (newDir.getFaces().contains(originalDir.getFacing())) newDir.setFacing(originalDir.getFacing());
                                        if (originalData instanceof Bisected && newData instanceof Bisected) ((Bisected) newData).setHalf(((Bisected) originalData).getHalf());
                                    } else if (originalData instanceof Orientable && newData instanceof Orientable) {
                                        Orientable originalOrient = (Orientable) originalData; Orientable newOrient = (Orientable) newData;
                                        // The axis is copied only when the new block supports it,
                                        // as with logs of another wood.
                                        if (newOrient.getAxes().contains(originalOrient.getAxis())) newOrient.setAxis(originalOrient.getAxis());
                                    } else if (originalData instanceof Slab && newData instanceof Slab) {
                                        // The slab type, bottom, top or double, is copied as it
                                        // is.
                                        Slab originalSlab = (Slab) originalData; Slab newSlab = (Slab) newData; newSlab.setType(originalSlab.getType());
                                    } else if (originalData instanceof Bisected && newData instanceof Bisected) {
                                        Bisected originalBisected = (Bisected) originalData; Bisected newBisected = (Bisected) newData; newBisected.setHalf(originalBisected.getHalf());
                                    } else if (originalData instanceof MultipleFacing && newData instanceof MultipleFacing) {
                                        MultipleFacing originalFacing = (MultipleFacing) originalData; MultipleFacing newFacing = (MultipleFacing) newData;
                                        // Each face of the old block is set on the new one only
                                        // when the new block allows that face, so a face the new
                                        // material lacks keeps its default.
                                        for (BlockFace face : originalFacing.getFaces()) if (newFacing.getAllowedFaces().contains(face)) newFacing.setFace(face, originalFacing.hasFace(face));
                                    }
                                    // Written with physics even when no branch matched, so the
                                    // block ends with either the copied data or the new material's
                                    // defaults.
                                    block.setBlockData(newData, true);
                                } catch (Exception e) {
                                    plugin.getLogger().log(Level.WARNING, "[StructureMod] Error applying block data during theming for " + targetMaterial + " at " + worldLoc.toVector(), e);
                                }
                                replacedCount++;
                            }
                        }
                    }
                }
                if (replacedCount > 0) plugin.getLogger().finer("[StructureMod] Themed " + replacedCount + " blocks of " + sourceMaterial + " to " + targetMaterial);
            } else {
                // The message gives the raw source name when it did not match a material, and
                // notes when the category was missing from the theme.
                plugin.getLogger().warning("[StructureMod] Attachment '" + attachConfig.getId() + "': Could not resolve material replacement: " + (sourceMaterial == null ? repRule.getSource_material_in_attachment() : sourceMaterial.name()) + " -> " + targetCategory + " (theme: " + mainIslandTheme + ")" + (targetMaterialName == null ? " - target not found in theme" : ""));
            }
        }
    }

    /**
     * The file name is lowercased before matching, so the theme is always lower case. A null path,
     * a name not ending in ".nbt" or an empty prefix gives "default"; for example
     * "_island_villager.nbt" leaves group 1 empty and falls back.
     */
    private String extractThemeFromSchematicPath(String schematicPath) {
        if (schematicPath == null) return "default";
        String fileName = Paths.get(schematicPath).getFileName().toString().toLowerCase();
        Matcher matcher = ISLAND_THEME_PATTERN.matcher(fileName);
        if (matcher.matches()) {
            String theme = matcher.group(1);
            if (!theme.isEmpty()) return theme; else return "default";
        }
        return "default";
    }

    /**
     * Maps a position inside a structure's unrotated box to a world location, the way
     * Structure.place turns it about the origin (StructureUtils.transformRelativePoint); Y always
     * passes through unchanged.
     */
    public static Location transformToWorldCoordinates(Vector relativePosVector, Location structureOrigin, BlockVector structureSize, StructureRotation rotation, Mirror mirror) {
        // Only the block coordinates of the relative vector are used, so fractions are floored;
        // the origin is cloned, so the caller's Location is not moved by add.
        BlockVector transformedRelativePos = StructureUtils.transformRelativePoint(new BlockVector(relativePosVector.getBlockX(), relativePosVector.getBlockY(), relativePosVector.getBlockZ()), structureSize, rotation, mirror);
        return structureOrigin.clone().add(transformedRelativePos);
    }

    /**
     * Hands the spawning to the island populator, passing the workstation location, possibly null,
     * and the rule stored on the island data.
     */
    private void attemptVillagerSpawning(PlacedStructureData mainIslandData, World world, @Nullable Location specificWorkstationLocation) {
        IslandStructurePopulator islandPopulator = getIslandPopulator(world);
        if (islandPopulator == null) {
            plugin.getLogger().warning("[StructureMod-Villager] Could not get IslandStructurePopulator for world " + world.getName() + ". Cannot spawn villager.");
            return;
        }
        islandPopulator.handleVillagerSpawningForIsland(mainIslandData, specificWorkstationLocation, mainIslandData.getAppliedRule());
    }

    /**
     * Looks first among the default populators of the world's generator when it is a
     * LanridorChunkGenerator. If the generator is another type, has no island populator or throws,
     * it logs and builds a new IslandStructurePopulator, so it never returns null.
     */
    private IslandStructurePopulator getIslandPopulator(World world) {
        ChunkGenerator generator = world.getGenerator();
        if (generator instanceof LanridorChunkGenerator lanridorGenerator) {
            try {
                List<BlockPopulator> populators = lanridorGenerator.getDefaultPopulators(world);
                if (populators != null) {
                    for (BlockPopulator populator : populators) {
                        if (populator instanceof IslandStructurePopulator) {
                            return (IslandStructurePopulator) populator;
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "[StructureMod-Villager] Error calling getDefaultPopulators for world " + world.getName(), e);
            }
        }
        plugin.getLogger().warning("[StructureMod-Villager] Could not retrieve IslandStructurePopulator via world generator for world " + world.getName() + ". Falling back to new instance.");
        return new IslandStructurePopulator(this.plugin, world);
    }


    /**
     * Transforms all eight corners of the box and takes the minimum and maximum on each axis,
     * which gives the rotated and mirrored footprint. The corners use size minus one, so the
     * bounds hold block positions: maxX is the last block column, not the face beyond it.
     */
    private BoundingBox calculateWorldBoundingBox(Location origin, BlockVector size, StructureRotation rotation, Mirror mirror) {
        Vector[] corners = new Vector[]{
                new Vector(0,0,0), new Vector(size.getBlockX()-1,0,0), new Vector(0,size.getBlockY()-1,0), new Vector(0,0,size.getBlockZ()-1),
                new Vector(size.getBlockX()-1,size.getBlockY()-1,0), new Vector(size.getBlockX()-1,0,size.getBlockZ()-1),
                new Vector(0,size.getBlockY()-1,size.getBlockZ()-1), new Vector(size.getBlockX()-1,size.getBlockY()-1,size.getBlockZ()-1)};
        // The lowest starting maximum is -Double.MAX_VALUE because Double.MIN_VALUE is the
        // smallest positive double, not the most negative.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Vector corner : corners) {
            Location worldCorner = transformToWorldCoordinates(corner, origin, size, rotation, mirror);
            minX = Math.min(minX, worldCorner.getX()); minY = Math.min(minY, worldCorner.getY()); minZ = Math.min(minZ, worldCorner.getZ());
            maxX = Math.max(maxX, worldCorner.getX()); maxY = Math.max(maxY, worldCorner.getY()); maxZ = Math.max(maxZ, worldCorner.getZ());
        }
        return BoundingBox.of(new Location(origin.getWorld(), minX, minY, minZ), new Location(origin.getWorld(), maxX, maxY, maxZ));
    }

    /**
     * Chooses Y from y_level_match and X and Z from the chosen edge, adds the integer offsets and
     * floors the result. Because the bounds hold block positions, EAST starts at mainMaxX + 1 and
     * WEST at mainMinX minus the width, so the attachment's last column sits at mainMinX - 1; both
     * sit flush against the island. The other horizontal axis centres the attachment on the
     * island.
     */
    private Location calculateAttachmentOrigin(PlacementConfig placementConfig, BoundingBox mainIslandBounds, Location mainIslandOrigin, BlockVector attachmentSize) {
        if (placementConfig == null) {
            plugin.getLogger().warning("[StructureMod] PlacementConfig is null for attachment. Cannot calculate origin.");
            return null;
        }
        String relativeEdge = placementConfig.getRelative_to_main_island_edge();
        String yMatch = placementConfig.getY_level_match();
        // A null offset means no shift; only the lower-case keys "x", "y" and "z" are read, and a
        // missing key adds 0.
        Map<String, Integer> offset = placementConfig.getOffset() != null ? placementConfig.getOffset() : Collections.emptyMap();
        double targetX, targetY, targetZ;
        double mainMinX = mainIslandBounds.getMinX();
        double mainMinY = mainIslandBounds.getMinY();
        double mainMinZ = mainIslandBounds.getMinZ();
        double mainMaxX = mainIslandBounds.getMaxX();
        double mainMaxY = mainIslandBounds.getMaxY();
        double mainMaxZ = mainIslandBounds.getMaxZ();
        // equalsIgnoreCase returns false for null, so a missing or unknown y_level_match uses the
        // origin's Y. MAX_Y aligns the attachment's top layer with the island's top: with maxY 80
        // and height 5 the origin is 76, filling 76 to 80.
        if ("MAIN_ISLAND_ORIGIN_Y".equalsIgnoreCase(yMatch)) targetY = mainIslandOrigin.getY();
        else if ("MAIN_ISLAND_BOUNDS_MIN_Y".equalsIgnoreCase(yMatch)) targetY = mainMinY;
        else if ("MAIN_ISLAND_BOUNDS_MAX_Y".equalsIgnoreCase(yMatch)) targetY = mainMaxY - attachmentSize.getBlockY() + 1;
        else targetY = mainIslandOrigin.getY();
        if ("EAST".equalsIgnoreCase(relativeEdge)) {
            // Example: bounds X 100 to 119 and Z 200 to 215 give centre Z 207.5; an attachment 6
            // deep starts at X 120 and Z 207.5 - 3 = 204.5, floored to 204.
            targetX = mainMaxX + 1; targetZ = mainIslandBounds.getCenterZ() - (attachmentSize.getBlockZ() / 2.0);
        } else if ("WEST".equalsIgnoreCase(relativeEdge)) {
            targetX = mainMinX - attachmentSize.getBlockX(); targetZ = mainIslandBounds.getCenterZ() - (attachmentSize.getBlockZ() / 2.0);
        } else if ("SOUTH".equalsIgnoreCase(relativeEdge)) {
            targetZ = mainMaxZ + 1; targetX = mainIslandBounds.getCenterX() - (attachmentSize.getBlockX() / 2.0);
        } else if ("NORTH".equalsIgnoreCase(relativeEdge)) {
            targetZ = mainMinZ - attachmentSize.getBlockZ(); targetX = mainIslandBounds.getCenterX() - (attachmentSize.getBlockX() / 2.0);
        } else {
            // A null or unknown edge falls back to the EAST placement after a warning.
            plugin.getLogger().warning("[StructureMod] Unknown relative edge: '" + relativeEdge + "'. Defaulting to EAST."); targetX = mainMaxX + 1; targetZ = mainIslandBounds.getCenterZ() - (attachmentSize.getBlockZ() / 2.0);
        }
        targetX += offset.getOrDefault("x", 0); targetY += offset.getOrDefault("y", 0); targetZ += offset.getOrDefault("z", 0);
        // Flooring rounds the half blocks from centring down, so an odd-sized attachment sits one
        // block toward the negative side.
        return new Location(mainIslandOrigin.getWorld(), Math.floor(targetX), Math.floor(targetY), Math.floor(targetZ));
    }
}
