/*
 * A debug command that loads a structure template and places it at the player's block position
 * once for each of the 12 rotation and mirror pairs, one pair at a time. For each pair it clears
 * the previous placement, places the structure, marks the origin with a redstone block, spawns an
 * armor stand at the configured villager spawn point transformed by StructureUtils, and prints
 * where the fixed lectern offset lands. The player answers with clickable buttons that run "next
 * pass" or "next fail". Each answer is recorded, the mirror index advances before the rotation
 * index, and the next pair is placed. Each player's progress lives in a map keyed by Player until
 * every pair has an answer, when the results are printed and logged and the entry is removed. Tab
 * completion offers schematic file names from the island config and the data folder, and offers
 * pass or fail after "next".
 */
package com.lanridor.plugin.commands.debug;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.config.ConfigManager;
import com.lanridor.plugin.config.islands.IslandRule;
import com.lanridor.plugin.config.islands.IslandSpawnWeightConfig;
import com.lanridor.plugin.config.islands.IslandStructureConfig;
import com.lanridor.plugin.utils.StructureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;
import org.jetbrains.annotations.NotNull;

public class StructureOrientationTestCommand implements CommandExecutor, TabCompleter {

    private final LanridorPlugin plugin;
    private NamespacedKey schematicKey; // Will be set dynamically
    /**
     * Set again by each start command. Later iterations log the copy kept in TestState, because
     * another start can overwrite this field before a run ends.
     */
    private String schematicFileName; // Will be set dynamically

    // Lectern's position relative to the structure's own origin (minX, minY, minZ of its bounds)
    private final int RELATIVE_LECTERN_X = 10;
    private final int RELATIVE_LECTERN_Y = 10;
    private final int RELATIVE_LECTERN_Z = 7;

    // Field to store current test iteration variables per player
    private final Map<Player, TestState> playerTestStates = new HashMap<>();
    private ConfigManager configManager;

    public StructureOrientationTestCommand(LanridorPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    /**
     * Holds one player's run. The pair under test is rotations[rotationIndex] with
     * mirrors[mirrorIndex]. A non-null lastPlacementOrigin means a structure from this run is
     * still standing and must be cleared before the next placement.
     */
    private static class TestState {
        Structure structure;
        StructureManager structureManager;
        World world;
        Location basePlacementLocation;
        BlockVector structureSize;
        List<StructureRotation> rotations;
        List<Mirror> mirrors;
        List<String> resultsLog;
        int rotationIndex = 0;
        int mirrorIndex = 0;
        Location lastPlacementOrigin;
        ArmorStand villagerSpawnMarker;
        String schematicFileName; // Kept for logging

        TestState(Structure structure, StructureManager structureManager, Player player, String schematicFileName) {
            this.structure = structure;
            this.structureManager = structureManager;
            this.world = player.getWorld();
            // The block the player stands in, fixed for the whole run, so every orientation is
            // placed from the same origin and can be compared.
            this.basePlacementLocation = player.getLocation().getBlock().getLocation();
            this.structureSize = structure.getSize();
            // The order of these two lists sets the test order, with mirrors cycling fastest:
            // (NONE,NONE), (NONE,LEFT_RIGHT), (NONE,FRONT_BACK), (CLOCKWISE_90,NONE), and so on,
            // for 4 × 3 = 12 placements.
            this.rotations = Arrays.asList(StructureRotation.NONE, StructureRotation.CLOCKWISE_90, StructureRotation.CLOCKWISE_180, StructureRotation.COUNTERCLOCKWISE_90);
            this.mirrors = Arrays.asList(Mirror.NONE, Mirror.LEFT_RIGHT, Mirror.FRONT_BACK);
            this.resultsLog = new ArrayList<>();
            this.schematicFileName = schematicFileName;
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A player is needed because placement uses the sender's location and answers come back
        // through clickable chat buttons.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be run by a player.");
            return true;
        }
        Player player = (Player) sender;

        // Handle "next" command for test continuation
        if (args.length > 0 && args[0].equalsIgnoreCase("next")) {
            // "next" is checked before any path handling, so it is never taken as a schematic
            // name. Without a result argument only the usage is shown and the stored state is left
            // unchanged.
            if (args.length > 1) {
                // Any word is accepted. Only "pass" (in any case) is shown green; every other word
                // is logged in upper case, shown red, and still advances the test.
                String result = args[1];
                handleTestContinuation(player, result);
            } else {
                player.sendMessage(Component.text("Usage: /" + label + " next <pass|fail>", NamedTextColor.RED));
            }
            return true;
        }

        // Determine schematic path
        if (args.length == 0) {
            player.sendMessage(Component.text("Please specify a schematic file to test. Use tab-completion to see available schematics.", NamedTextColor.YELLOW));
            // The test still goes on with this default file after the hint above.
            this.schematicFileName = "schematics/island/birch_island_villager.nbt";
            this.schematicKey = new NamespacedKey(plugin, "test_" + new File(this.schematicFileName).getName().replace(".nbt", ""));
            player.sendMessage(Component.text("No schematic specified, defaulting to: " + this.schematicFileName, NamedTextColor.GRAY));
        } else {
            // Bare names are placed under the island folder and given the extension. For example
            // "oak" becomes "schematics/island/oak.nbt", while "schematics/x/oak.nbt" is kept as
            // given.
            this.schematicFileName = args[0];
            if (!this.schematicFileName.startsWith("schematics/")) {
                this.schematicFileName = "schematics/island/" + this.schematicFileName;
            }
            if (!this.schematicFileName.endsWith(".nbt")) {
                this.schematicFileName += ".nbt";
            }
            // A key takes only [a-z0-9/._-], so the file name is lowered and other characters become "_".
            this.schematicKey = new NamespacedKey(plugin, "test_" + new File(this.schematicFileName).getName().replace(".nbt", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
            player.sendMessage(Component.text("Selected schematic: " + this.schematicFileName, NamedTextColor.GREEN));
        }

        StructureManager structureManager = Bukkit.getStructureManager();
        File schematicFile = new File(plugin.getDataFolder(), this.schematicFileName);
        Structure structure;

        // A copy in the data folder is used in place of a bundled resource with the same relative
        // path. The bundled resource is read only when no such file exists.
        if (!schematicFile.exists()) {
            try (InputStream stream = plugin.getResource(this.schematicFileName)) {
                // getResource returns null when the jar holds no entry at that path, so this is
                // the not-found case.
                if (stream == null) {
                    player.sendMessage(Component.text("Error: Schematic file not found in plugin resources: " + this.schematicFileName, NamedTextColor.RED));
                    return true;
                }
                structure = structureManager.loadStructure(stream);
            } catch (IOException e) {
                player.sendMessage(Component.text("Error loading schematic from resources: " + e.getMessage(), NamedTextColor.RED));
                plugin.getLogger().severe("Error loading schematic " + this.schematicFileName + ": " + e.getMessage());
                return true;
            }
        } else {
            try (InputStream stream = new FileInputStream(schematicFile)) {
                structure = structureManager.loadStructure(stream);
            } catch (IOException e) {
                player.sendMessage(Component.text("Error loading schematic from data folder: " + e.getMessage(), NamedTextColor.RED));
                plugin.getLogger().severe("Error loading schematic " + this.schematicFileName + ": " + e.getMessage());
                return true;
            }
        }

        // Covers a load that completed without an exception but gave no structure.
        if (structure == null) {
            player.sendMessage(Component.text("Failed to load the structure: " + this.schematicFileName, NamedTextColor.RED));
            return true;
        }

        player.sendMessage(Component.text("Schematic loaded: " + this.schematicFileName + " with size: " + structure.getSize().toString(), NamedTextColor.AQUA));

        // Store the test state for this player
        TestState currentTestState = new TestState(structure, structureManager, player, this.schematicFileName);
        // Replaces any earlier state for this player, whose marker is removed. The new test starts
        // again at the first rotation and mirror.
        TestState previousTestState = playerTestStates.put(player, currentTestState);
        if (previousTestState != null && previousTestState.villagerSpawnMarker != null && !previousTestState.villagerSpawnMarker.isDead()) {
            previousTestState.villagerSpawnMarker.remove();
        }

        // Start the first iteration
        runNextTestIteration(player, currentTestState);
        return true;
    }

    private void handleTestContinuation(Player player, String result) {
        TestState state = playerTestStates.get(player);
        if (state == null) {
            player.sendMessage(Component.text("No active test found for you.", NamedTextColor.RED));
            return;
        }

        // Built before the indices move, so it names the pair the player was just looking at.
        String resultMessage = "Result for [R=" + state.rotations.get(state.rotationIndex) + ", M=" + state.mirrors.get(state.mirrorIndex) + "]: " + result.toUpperCase();
        state.resultsLog.add(resultMessage);
        player.sendMessage(Component.text(resultMessage, result.equalsIgnoreCase("pass") ? NamedTextColor.GREEN : NamedTextColor.RED));

        // Worked trace: answering (rotationIndex 2, mirrorIndex 2) makes mirrorIndex 3, which
        // wraps to 0 and moves rotationIndex to 3. Answering (3, 2) then makes rotationIndex 4,
        // which ends the run after the twelfth answer.
        state.mirrorIndex++;
        if (state.mirrorIndex >= state.mirrors.size()) {
            state.mirrorIndex = 0;
            state.rotationIndex++;
        }

        // This check is what keeps rotationIndex within bounds when runNextTestIteration reads the
        // lists.
        if (state.rotationIndex >= state.rotations.size()) {
            player.sendMessage(Component.text("Orientation test completed!", NamedTextColor.GOLD));
            state.resultsLog.forEach(log -> player.sendMessage(Component.text(log, NamedTextColor.GRAY)));
            plugin.getLogger().info("--- Orientation Test Results (" + player.getName() + ", " + state.schematicFileName + ") ---");
            state.resultsLog.forEach(plugin.getLogger()::info);
            plugin.getLogger().info("------------------------------");

            // Cleanup armor stand if it exists from the last run
            if (state.villagerSpawnMarker != null && !state.villagerSpawnMarker.isDead()) {
                state.villagerSpawnMarker.remove();
            }
            // After this, a further "next" from the same player reports that no test is active.
            playerTestStates.remove(player); // Clean up test state
        } else {
            runNextTestIteration(player, state);
        }
    }

    private void runNextTestIteration(Player player, TestState state) {
        // Only null before the first placement of a run; the first iteration skips clearing.
        if (state.lastPlacementOrigin != null) {
            // Worked example for the clear below: a 21×15×17 structure gives size 42, so clearArea
            // uses radius 21 and empties 43 blocks along each axis, from origin−21 to origin+21.
            plugin.getLogger().info("Clearing previous structure area...");
            // Twice the largest side, so every orientation around the origin is covered.
            clearArea(state.world, state.lastPlacementOrigin, 2 * Math.max(state.structureSize.getBlockX(), Math.max(state.structureSize.getBlockY(), state.structureSize.getBlockZ())));
            state.lastPlacementOrigin = null;
        }

        // Remove previous armor stand marker if it exists
        if (state.villagerSpawnMarker != null && !state.villagerSpawnMarker.isDead()) {
            state.villagerSpawnMarker.remove();
            state.villagerSpawnMarker = null;
        }


        StructureRotation currentRotation = state.rotations.get(state.rotationIndex);
        Mirror currentMirror = state.mirrors.get(state.mirrorIndex);

        String testHeader = "Testing: Schematic=" + state.schematicFileName + ", Rotation=" + currentRotation + ", Mirror=" + currentMirror;
        player.sendMessage(Component.text(testHeader, NamedTextColor.YELLOW));
        plugin.getLogger().info(testHeader);

        Location placementOrigin = state.basePlacementLocation.clone();

        // The effective size is only reported to the player; placement and the point transforms
        // below use the original size. Under a quarter turn X and Z swap, so 20×10×14 is shown as
        // X=14 Y=10 Z=20.
        int effSizeX = state.structureSize.getBlockX();
        int effSizeY = state.structureSize.getBlockY();
        int effSizeZ = state.structureSize.getBlockZ();
        if (currentRotation == StructureRotation.CLOCKWISE_90 || currentRotation == StructureRotation.COUNTERCLOCKWISE_90) {
            effSizeX = state.structureSize.getBlockZ();
            effSizeZ = state.structureSize.getBlockX();
        }

        // Arguments after the mirror are: no template entities, palette 0, and integrity 1.0, so
        // every block of the template is placed.
        state.structure.place(placementOrigin, false, currentRotation, currentMirror, 0, 1.0f, new Random());

        player.sendMessage(Component.text("Structure placed. Effective Size: X=" + effSizeX + " Y=" + effSizeY + " Z=" + effSizeZ, NamedTextColor.GRAY));

        // The height check keeps getBlockAt inside the world. The redstone block replaces whatever
        // the structure put at the origin so the origin stays visible.
        if (placementOrigin.getBlockY() >= state.world.getMinHeight() && placementOrigin.getBlockY() < state.world.getMaxHeight()) {
            state.world.getBlockAt(placementOrigin).setType(Material.REDSTONE_BLOCK);
            player.sendMessage(Component.text("DEBUG: Redstone block placed at origin: " + formatLoc(placementOrigin), NamedTextColor.DARK_PURPLE));
        }

        // A separate copy is stored, so the next iteration clears around exactly this origin.
        state.lastPlacementOrigin = placementOrigin.clone();

        // Place Armor Stand Marker for Villager Spawn Point
        IslandStructureConfig islandConfig = configManager.getIslandStructureConfig();
        if (islandConfig != null) {
            String simpleSchematicName = new File(state.schematicFileName).getName();
            plugin.getLogger().info("Attempting to find rule for: " + simpleSchematicName);
            IslandRule matchedRule = null;
            // The first rule wins. Its pattern must equal the file name, or start with "*" and
            // match the file name's ending, so "*_villager.nbt" matches
            // "birch_island_villager.nbt". A matching rule without villager spawning or a spawn
            // point is passed over and the search continues.
            for (IslandRule rule : islandConfig.getIsland_structure_rules()) {
                String pattern = rule.getMain_island_schematic_pattern();
                if (pattern != null && ((pattern.equals(simpleSchematicName)) || (pattern.startsWith("*") && simpleSchematicName.endsWith(pattern.substring(1))))) {
                    if (rule.isSpawn_villager() && rule.getSpawn_point() != null) {
                        matchedRule = rule;
                        plugin.getLogger().info("Matched rule: " + rule.getName() + " for schematic " + simpleSchematicName);
                        break;
                    }
                }
            }

            if (matchedRule != null) {
                IslandRule.SpawnPoint relSpawnCfg = matchedRule.getSpawn_point();
                BlockVector relativeSpawnBV = new BlockVector(relSpawnCfg.getX(), relSpawnCfg.getY(), relSpawnCfg.getZ());

                plugin.getLogger().info("Rule SpawnPoint Config: (x:" + relSpawnCfg.getX() + ", y:" + relSpawnCfg.getY() + ", z:" + relSpawnCfg.getZ() + ")");
                plugin.getLogger().info("Island Original Size: " + state.structureSize.toString());

                // Maps the configured offset through the same rotation and mirror as the
                // placement, using the structure's unrotated size, so the marker follows the
                // placed orientation.
                BlockVector transformedRelativeSpawnPoint = StructureUtils.transformRelativePoint(
                        relativeSpawnBV,
                        state.structureSize,
                        currentRotation,
                        currentMirror
                );
                plugin.getLogger().info("Transformed Relative SpawnPoint: " + transformedRelativeSpawnPoint.toString());


                // Adding 0.5 on X and Z centres the stand in its block; Y stays at the block's
                // floor.
                Location armorStandLocation = placementOrigin.clone().add(
                        transformedRelativeSpawnPoint.getX() + 0.5,
                        transformedRelativeSpawnPoint.getY(),
                        transformedRelativeSpawnPoint.getZ() + 0.5
                );

                // Only spawned inside the world's height range; otherwise the out-of-range Y is
                // reported and no marker is set.
                if (armorStandLocation.getY() >= state.world.getMinHeight() && armorStandLocation.getY() < state.world.getMaxHeight()) {
                    state.villagerSpawnMarker = (ArmorStand) state.world.spawnEntity(armorStandLocation, EntityType.ARMOR_STAND);
                    // With gravity off the stand stays at the computed point instead of falling,
                    // and being invulnerable keeps it from being knocked away during inspection.
                    state.villagerSpawnMarker.setGravity(false);
                    state.villagerSpawnMarker.setInvulnerable(true);
                    state.villagerSpawnMarker.setVisible(true); // Make it visible for testing
                    state.villagerSpawnMarker.setCustomNameVisible(true);
                    state.villagerSpawnMarker.customName(Component.text("Villager Spawn", NamedTextColor.GOLD));
                    player.sendMessage(Component.text("Armor stand (villager spawn) placed at: " + formatLoc(armorStandLocation), NamedTextColor.GOLD));
                    plugin.getLogger().info("Armor stand (villager spawn) placed at: " + formatLoc(armorStandLocation));
                } else {
                    player.sendMessage(Component.text("Calculated armor stand Y level is out of world bounds: " + armorStandLocation.getY(), NamedTextColor.RED));
                    plugin.getLogger().warning("Calculated armor stand Y level is out of world bounds for " + state.schematicFileName + ": " + armorStandLocation.getY());
                }
            } else {
                player.sendMessage(Component.text("No matching rule with villager spawn point found for " + simpleSchematicName + " in island_structure_config.yml", NamedTextColor.YELLOW));
                plugin.getLogger().info("No villager spawn rule found for: " + simpleSchematicName);
            }
        } else {
            player.sendMessage(Component.text("IslandStructureConfig not loaded, cannot place villager spawn marker.", NamedTextColor.RED));
        }

        // The lectern offset is transformed the same way as the spawn point, so the printed
        // coordinates can be checked in the world against the placed block.
        BlockVector transformedRelativeLectern = StructureUtils.transformRelativePoint(
                new BlockVector(RELATIVE_LECTERN_X, RELATIVE_LECTERN_Y, RELATIVE_LECTERN_Z),
                state.structureSize,
                currentRotation,
                currentMirror
        );

        Location expectedLecternWorldLocation = StructureUtils.getWorldLocation(placementOrigin, transformedRelativeLectern);

        // getWorldLocation's result is checked for null, and nothing is printed in that case.
        if (expectedLecternWorldLocation != null) {
            player.sendMessage(Component.text("Expected Lectern World Coords: " + formatLoc(expectedLecternWorldLocation), NamedTextColor.LIGHT_PURPLE));
        }

        // The buttons use the label of the command registered as "orientationtest", so a click
        // comes back into onCommand through the "next" branch.
        Component passButton = Component.text("[PASS]", NamedTextColor.GREEN)
                .clickEvent(ClickEvent.runCommand("/" + plugin.getCommand("orientationtest").getLabel() + " next pass"));
        Component failButton = Component.text("[FAIL]", NamedTextColor.RED)
                .clickEvent(ClickEvent.runCommand("/" + plugin.getCommand("orientationtest").getLabel() + " next fail"));

        player.sendMessage(Component.text("Does the orientation look correct? ")
                .append(passButton)
                .append(Component.text(" "))
                .append(failButton));
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            // Lowercased once so that every prefix match below ignores case.
            String currentArg = args[0].toLowerCase();

            // Try to get schematics from IslandStructureConfig first
            IslandStructureConfig islandConfig = configManager.getIslandStructureConfig();
            // Config entries are cut down to file names, because onCommand prefixes bare names
            // with "schematics/island/" and adds ".nbt" only when it is missing.
            if (islandConfig != null && islandConfig.getBase_island_spawn_weights() != null) {
                for (IslandSpawnWeightConfig weightedPath : islandConfig.getBase_island_spawn_weights()) {
                    String schematicPath = weightedPath.getSchematic_path();
                    File file = new File(schematicPath);
                    String fileName = file.getName();
                    if (fileName.toLowerCase().startsWith(currentArg)) {
                        completions.add(fileName);
                    }
                }
            }

            // Add schematics from the data folder directory that are not listed yet
            File schematicsDir = new File(plugin.getDataFolder(), "schematics/island");
            if (schematicsDir.exists()) {
                File[] nbtFiles = schematicsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".nbt"));
                if (nbtFiles != null) {
                    for (File nbtFile : nbtFiles) {
                        // Names already offered from the config are not added again; only files
                        // ending in ".nbt" (any case) are listed.
                        if (nbtFile.getName().toLowerCase().startsWith(currentArg) && !completions.contains(nbtFile.getName())) {
                            completions.add(nbtFile.getName());
                        }
                    }
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("next")) {
            // An empty second argument is a prefix of both words, so both are offered.
            if ("pass".startsWith(args[1].toLowerCase())) {
                completions.add("pass");
            }
            if ("fail".startsWith(args[1].toLowerCase())) {
                completions.add("fail");
            }
        }
        return completions;
    }

    /**
     * Empties a cube around center without block physics updates, so neighbouring blocks do not
     * react while the area is cleared.
     */
    private void clearArea(World world, Location center, int size) {
        if (world == null || center == null) return;

        // Integer halving: an odd size such as 43 gives radius 21, the same cube as size 42.
        int radius = size / 2;
        int minX = center.getBlockX() - radius;
        int minY = center.getBlockY() - radius;
        int minZ = center.getBlockZ() - radius;
        int maxX = center.getBlockX() + radius;
        int maxY = center.getBlockY() + radius;
        int maxZ = center.getBlockZ() + radius;

        plugin.getLogger().info("Clearing " + size + "x" + size + "x" + size + " area centered at (" + center.getBlockX() + "," + center.getBlockY() + "," + center.getBlockZ() + ")");

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Rows outside the world's height range are skipped, so getBlockAt is only
                    // called for heights that exist.
                    if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
                    Block block = world.getBlockAt(x, y, z);
                    // Blocks that are already air are left untouched to avoid needless writes.
                    if (block.getType() != Material.AIR) {
                        block.setType(Material.AIR, false);
                    }
                }
            }
        }
    }

    /**
     * Prints coordinates to one decimal place, so the 0.5 centring of the armor stand shows in the
     * output.
     */
    private String formatLoc(Location loc) {
        if (loc == null) return "null";
        return String.format("X:%.1f, Y:%.1f, Z:%.1f", loc.getX(), loc.getY(), loc.getZ());
    }
}
