/*
 * Implements the /lanridor command and its tab completion for a Bukkit/Paper server. onCommand
 * lowercases the first argument and sends it to one of two paths. The list and locate paths
 * require a player sender. The reload, info and help paths do not. Island and portal entries come
 * from the populators' per-world location lists, and villagers come from VillagerManager records
 * and from live Villager entities. The island list derives a schematic, rule, rotation and mirror
 * for each origin from Randoms seeded by the world seed and the origin's hash, and uses the result
 * to pick a villager spawn as the teleport target. Tab completion offers the same subcommand words
 * that the dispatch switches accept.
 */
package com.lanridor.plugin.commands;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.VillagerManager;
import com.lanridor.plugin.config.ConfigManager;
import com.lanridor.plugin.config.islands.IslandRule;
import com.lanridor.plugin.config.islands.IslandSpawnWeightConfig;
import com.lanridor.plugin.data.VillagerData;
import com.lanridor.plugin.generation.populators.EndPortalIslandPopulator;
import com.lanridor.plugin.generation.populators.IslandStructurePopulator;
import com.lanridor.plugin.utils.Pair;
import com.lanridor.plugin.utils.StructureUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles /lanridor (or any alias) and its tab completion. Island and portal data come from the
 * populators' per-world location lists; villager data comes from the VillagerManager and from live
 * entities.
 */
public class LanridorCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to config, data folder, logger, plugin description and reload. The island list
     * and schematic selection read these on every call, so config changes after a reload are
     * picked up.
     */
    private final LanridorPlugin plugin;
    /**
     * Set once from the plugin in the constructor and never refreshed. listVillagers checks it for
     * null before use.
     */
    private final VillagerManager villagerManager;

    /**
     * The plugin must already hold its VillagerManager when this command object is built, because
     * the manager is read only here.
     */
    public LanridorCommand(LanridorPlugin plugin) {
        this.plugin = plugin;
        this.villagerManager = plugin.getVillagerManager();
    }

    /**
     * Always returns true, including for bad input, so Bukkit never prints the plugin.yml usage
     * text. Every error path sends its own usage or help message instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A bare /lanridor with no arguments shows help instead of failing on args[0].
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercased so "LIST" and "List" reach the same case. The second-level type argument is
        // lowercased separately before handing off.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "list":
                // "list" and "locate" need a type word. The usage hint echoes the alias the sender
                // typed, so it reads correctly under any alias.
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /" + label + " list <island_structures|villagers|end_portal_islands>", NamedTextColor.RED));
                    return true;
                }
                // Passes the words after the type as their own array. For "/lanridor list
                // villagers" that array is empty, because copyOfRange(args, 2, 2) gives length
                // zero.
                handleListCommand(sender, args[1].toLowerCase(), Arrays.copyOfRange(args, 2, args.length), label);
                break;
            case "locate":
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /" + label + " locate <island_structure|villager|end_portal_island> [name]", NamedTextColor.RED));
                    return true;
                }
                handleLocateCommand(sender, args[1].toLowerCase(), Arrays.copyOfRange(args, 2, args.length), label);
                break;
            case "reload":
                // Only reload is gated here. sendHelp and onTabComplete check the same
                // "lanridor.admin" node to decide whether to show it.
                if (!sender.hasPermission("lanridor.admin")) {
                    sender.sendMessage(Component.text("You don't have permission to use this command.", NamedTextColor.RED));
                    return true;
                }
                // Runs synchronously on the command thread. The confirmation goes out only after
                // reloadPluginConfig returns.
                plugin.reloadPluginConfig();
                sender.sendMessage(Component.text("LanridorPlugin configuration reloaded.", NamedTextColor.GREEN));
                break;
            case "info":
                sender.sendMessage(Component.text("--- Lanridor Plugin Info ---", NamedTextColor.GOLD));
                sender.sendMessage(Component.text("Version: ", NamedTextColor.AQUA).append(Component.text(plugin.getDescription().getVersion(), NamedTextColor.WHITE)));
                sender.sendMessage(Component.text("Author: ", NamedTextColor.AQUA).append(Component.text(String.join(", ", plugin.getDescription().getAuthors()), NamedTextColor.WHITE)));
                // The website string is used both as the underlined text and as the open-URL click
                // target.
                sender.sendMessage(Component.text("Website: ", NamedTextColor.AQUA).append(Component.text(plugin.getDescription().getWebsite(), NamedTextColor.WHITE, TextDecoration.UNDERLINED).clickEvent(ClickEvent.openUrl(plugin.getDescription().getWebsite()))));
                break;
            // Any unknown subcommand falls back to the full help text and gets no separate error
            // line.
            default:
                sendHelp(sender);
                break;
        }
        return true;
    }

    /**
     * The list handlers need the sender's world and location, so non-player senders such as the
     * console are turned away first. The trailing args are received but not read here.
     */
    private void handleListCommand(CommandSender sender, String type, String[] args, String label) {
        // Checked before the type switch, so a console sender gets this message even for an
        // unknown list type.
        if (!(sender instanceof Player)) {
            sender.sendMessage(Component.text("This command can only be run by a player.", NamedTextColor.RED));
            return;
        }
        Player player = (Player) sender;

        switch (type) {
            case "island_structures":
                listIslandStructures(player, label);
                break;
            case "villagers":
                listVillagers(player, label);
                break;
            case "end_portal_islands":
                listEndPortalIslands(player, label);
                break;
            default:
                sender.sendMessage(Component.text("Unknown list type: " + type, NamedTextColor.RED));
                sendHelp(sender);
                break;
        }
    }

    /**
     * Same player requirement as handleListCommand. Only the villager type reads the extra
     * arguments.
     */
    private void handleLocateCommand(CommandSender sender, String type, String[] args, String label) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Component.text("This command can only be run by a player.", NamedTextColor.RED));
            return;
        }
        Player player = (Player) sender;

        switch (type) {
            case "island_structure":
                locateNearestIslandStructure(player, label);
                break;
            case "villager":
                // Rejoins the remaining words so multi-word names work: ["Old", "Tom"] becomes
                // "Old Tom". With no extra words it passes null, which makes locateVillager pick
                // the nearest named villager instead.
                String villagerName = args.length > 0 ? String.join(" ", args) : null;
                locateVillager(player, villagerName, label);
                break;
            case "end_portal_island":
                locateNearestEndPortalIsland(player, label);
                break;
            default:
                sender.sendMessage(Component.text("Unknown locate type: " + type, NamedTextColor.RED));
                sendHelp(sender);
                break;
        }
    }

    /**
     * Builds the ten nearest island origins in two passes. The first pass computes each origin's
     * villager spawn. The second pass repeats the seeded rule and transform derivation to label
     * each line. Both passes use identical seeds, so they agree.
     */
    private void listIslandStructures(Player player, String commandLabel) {
        String worldName = player.getWorld().getName();
        ConfigManager cfgManager = plugin.getConfigManager();
        if (!cfgManager.isIslandStructuresEnabled()) {
             player.sendMessage(Component.text("Island Structures are disabled in the configuration.", NamedTextColor.RED));
             return;
        }
        
        // Entries are keyed by world name. The world equality check below still filters any entry
        // whose Location points elsewhere.
        List<Location> islandOrigins = IslandStructurePopulator.getIslandStructureLocationsForWorld(worldName);
        if (islandOrigins.isEmpty()) {
            player.sendMessage(Component.text("No Island Structures have been generated for this world yet.", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("Try exploring more areas to trigger world generation.", NamedTextColor.GRAY));
            return;
        }

        Location playerLocation = player.getLocation();
        
        List<Pair<Location, Location>> structuresWithSpawns = new ArrayList<>();

        for (Location islandOrigin : islandOrigins) {
            // Origins with no world, or a different world object, are skipped entirely and never
            // reach the output list.
            if (islandOrigin.getWorld() == null || !islandOrigin.getWorld().equals(player.getWorld())) {
                continue;
            }

            // Defaults used when no rule applies or the structure cannot be loaded. The spawn
            // stays null and the origin becomes the teleport target.
            Location villagerSpawnLocation = null;
            StructureRotation finalRotation = StructureRotation.NONE;
            Mirror finalMirror = Mirror.NONE;

            // Re-derive the schematic, rule and transform with the same seeds used during generation
            Random seededRandom = new Random(player.getWorld().getSeed() + islandOrigin.hashCode());
            // The weighted pick consumes draws from seededRandom, so the same origin and world
            // seed yield the same schematic on every call, provided the schematic files and weight
            // config are unchanged.
            Pair<File, String> selectedSchematicPair = selectWeightedSchematicForCommand(seededRandom, cfgManager);

            // A null pair means no .nbt files exist or the directory walk failed. The origin is
            // then listed with no spawn.
            if (selectedSchematicPair != null && selectedSchematicPair.first() != null) {
                File schematicFile = selectedSchematicPair.first();

                IslandRule chosenRule = null;

                // A separate stream seeded by world seed, origin hash, file-name hash and the hash
                // of "chance". The rule roll therefore does not depend on how many draws the
                // schematic pick used. The long sum wraps on overflow, which still gives a fixed
                // seed.
                Random chanceRandom = new Random(player.getWorld().getSeed() + islandOrigin.hashCode() + schematicFile.getName().hashCode() + "chance".hashCode());
                
                List<IslandRule> allConfiguredRules = cfgManager.getIslandStructureConfig().getIsland_structure_rules();
                // A null or empty rule list leaves chosenRule null, so no rotation, mirror or
                // spawn offset is applied.
                if (allConfiguredRules != null && !allConfiguredRules.isEmpty()) {
                    List<IslandRule> potentialRulesMatchingPattern = new ArrayList<>();
                     for (IslandRule r : allConfiguredRules) {
                        // Matching is against the bare file name including its extension, for
                        // example "sky_isle.nbt", not against the configured path.
                        if (matchesSchematicPatternForCommand(schematicFile.getName(), r.getMain_island_schematic_pattern())) {
                            potentialRulesMatchingPattern.add(r);
                        }
                    }
                    if(!potentialRulesMatchingPattern.isEmpty()) {
                        // The shuffle draws from chanceRandom before any chance roll does.
                        // Swapping these steps would change which rule wins for a given seed.
                        Collections.shuffle(potentialRulesMatchingPattern, chanceRandom);
                        for (IslandRule potentialRule : potentialRulesMatchingPattern) {
                            // Each rule gets one independent roll in shuffled order, and the first
                            // success wins. With matches A at chance 0.3 and B at chance 1.0,
                            // order [B, A] always yields B. Order [A, B] yields A only when the
                            // roll is below 0.3. A chance of 0 or less never succeeds.
                            if (chanceRandom.nextDouble() < potentialRule.getApplication_chance()) {
                                chosenRule = potentialRule;
                                break;
                            }
                        }
                    }
                }


                if (chosenRule != null) {
                    // A third stream for transforms, salted with a different string so its draws
                    // are independent of the rule roll.
                    Random transformRandom = new Random(player.getWorld().getSeed() + islandOrigin.hashCode() + schematicFile.getName().hashCode() + "lanridor_transform_seed".hashCode());

                    if (chosenRule.isAllow_rotation()) {
                        // Picks uniformly from every StructureRotation constant, NONE included.
                        // This draw happens only when rotation is allowed, which shifts the value
                        // the mirror draw receives. The order rotation-then-mirror is part of the
                        // reproducible result.
                        finalRotation = StructureRotation.values()[transformRandom.nextInt(StructureRotation.values().length)];
                    }
                    // Uniform over all Mirror constants, NONE included. When rotation was not
                    // allowed, this is the first draw from transformRandom.
                    if (chosenRule.isAllow_mirroring()) {
                        finalMirror = Mirror.values()[transformRandom.nextInt(Mirror.values().length)];
                    }
                    
                    if (chosenRule.getSpawn_point() != null) {
                        IslandRule.SpawnPoint relativeSpawnPointConfig = chosenRule.getSpawn_point();
                        StructureManager structureManager = Bukkit.getStructureManager();
                        try {
                            // The structure is loaded from disk each time the list is shown, once
                            // per origin with a spawn rule. Only its size is used.
                            Structure structure = structureManager.loadStructure(schematicFile);
                            BlockVector islandOriginalSize = structure.getSize();
                            BlockVector relativeSpawnBV = new BlockVector(relativeSpawnPointConfig.getX(), relativeSpawnPointConfig.getY(), relativeSpawnPointConfig.getZ());
                            // The configured offset, the structure's size and the chosen rotation
                            // and mirror go to StructureUtils. The returned vector is the offset
                            // in world-aligned terms, relative to the origin.
                            BlockVector transformedRelativeSpawnPoint = StructureUtils.transformRelativePoint(relativeSpawnBV, islandOriginalSize, finalRotation, finalMirror);
                            // Cloned because Location.add mutates in place. Without the clone, the
                            // populator's stored origin would shift.
                            villagerSpawnLocation = islandOrigin.clone().add(transformedRelativeSpawnPoint.getX(), transformedRelativeSpawnPoint.getY(), transformedRelativeSpawnPoint.getZ());
                        } catch (IOException e) {
                            // A load failure is only logged. The spawn stays null and the listing
                            // continues with the island origin as the teleport target.
                            plugin.getLogger().warning("[LanridorCommand] IOException loading structure " + schematicFile.getName() + " for villager spawn calculation: " + e.getMessage());
                        }
                    }
                }
            }
            // Every surviving origin is added, whether or not a spawn was found. A null second
            // element means "teleport to origin".
            structuresWithSpawns.add(new Pair<>(islandOrigin, villagerSpawnLocation));
        }

        // Sorted by squared distance to the origin, not to the spawn. That ordering matches true
        // distance and avoids a square root per comparison.
        List<Pair<Location, Location>> sortedStructures = structuresWithSpawns.stream()
                .sorted(Comparator.comparingDouble(pair -> playerLocation.distanceSquared(pair.first())))
                .collect(Collectors.toList());

        if (sortedStructures.isEmpty()) {
            player.sendMessage(Component.text("No Island Structures found in this world (after filtering).", NamedTextColor.YELLOW));
            return;
        }

        player.sendMessage(Component.text("--- Nearest Island Structures (Top 10) --- ", NamedTextColor.GOLD));
        // Math.min caps the output at ten lines and shows everything when fewer exist, for example
        // three lines for three origins.
        for (int i = 0; i < Math.min(10, sortedStructures.size()); i++) {
            Pair<Location, Location> entry = sortedStructures.get(i);
            Location islandOriginLoc = entry.first();
            Location villagerSpawnLoc = entry.second();

            IslandRule resolvedRule = null;
            StructureRotation resolvedRotation = StructureRotation.NONE;
            Mirror resolvedMirror = Mirror.NONE;


            // Recreates the seededRandom, chance and transform streams from the same seeds as the
            // first pass, so resolvedRule, resolvedRotation and resolvedMirror equal the values
            // the spawn was computed with.
            Random evalRandom = new Random(player.getWorld().getSeed() + islandOriginLoc.hashCode());
            Pair<File, String> evalSchematicPair = selectWeightedSchematicForCommand(evalRandom, cfgManager);

            if (evalSchematicPair != null && evalSchematicPair.first() != null) {
                File evalSchematicFile = evalSchematicPair.first();

                Random evalChanceRandom = new Random(player.getWorld().getSeed() + islandOriginLoc.hashCode() + evalSchematicFile.getName().hashCode() + "chance".hashCode());
                List<IslandRule> allRules = cfgManager.getIslandStructureConfig().getIsland_structure_rules();

                if (allRules != null && !allRules.isEmpty()) {
                    List<IslandRule> potentialRules = new ArrayList<>();
                    for (IslandRule r : allRules) {
                        if (matchesSchematicPatternForCommand(evalSchematicFile.getName(), r.getMain_island_schematic_pattern())) {
                            potentialRules.add(r);
                        }
                    }
                    if (!potentialRules.isEmpty()) {
                        Collections.shuffle(potentialRules, evalChanceRandom);
                        for (IslandRule pr : potentialRules) {
                            if (evalChanceRandom.nextDouble() < pr.getApplication_chance()) {
                                resolvedRule = pr;
                                break;
                            }
                        }
                    }
                }

                // Only the rotation and mirror are re-derived here. The spawn point from the first
                // pass is reused from the pair.
                if (resolvedRule != null) {
                    Random evalTransformRandom = new Random(player.getWorld().getSeed() + islandOriginLoc.hashCode() + evalSchematicFile.getName().hashCode() + "lanridor_transform_seed".hashCode());
                    if (resolvedRule.isAllow_rotation()) {
                        resolvedRotation = StructureRotation.values()[evalTransformRandom.nextInt(StructureRotation.values().length)];
                    }
                    if (resolvedRule.isAllow_mirroring()) {
                        resolvedMirror = Mirror.values()[evalTransformRandom.nextInt(Mirror.values().length)];
                    }
                }
            }

            // Shown when no rule was chosen or the chosen rule has no name.
            String ruleNameDisplay = (resolvedRule != null && resolvedRule.getName() != null) ? resolvedRule.getName() : "Default/No Rule";
            String mirrorDisplay = resolvedMirror.name();
            String rotationDisplay = resolvedRotation.name();

            // Prefers the computed villager spawn and falls back to the raw origin.
            Location teleportTarget = (villagerSpawnLoc != null) ? villagerSpawnLoc : islandOriginLoc;
            // Distance is measured to the origin even when the teleport goes to the spawn. A
            // distance of 12.5 displays as 13, since Math.round rounds halves up.
            int distance = (int) Math.round(playerLocation.distance(islandOriginLoc));
            // Block coordinates floor, so x = -0.5 becomes -1 in the command.
            String tpCommand = "/tp " + teleportTarget.getBlockX() + " " + teleportTarget.getBlockY() + " " + teleportTarget.getBlockZ();

            // First line of each entry: index, rule name, then mirror and rotation names in a grey
            // bracket.
            Component line1 = Component.text((i + 1) + ". " + ruleNameDisplay + " ", NamedTextColor.AQUA)
                                    .append(Component.text("[DEBUG: ", NamedTextColor.DARK_GRAY))
                                    .append(Component.text(mirrorDisplay, NamedTextColor.GRAY))
                                    .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
                                    .append(Component.text(rotationDisplay, NamedTextColor.GRAY))
                                    .append(Component.text("]", NamedTextColor.DARK_GRAY));
            player.sendMessage(line1);


            String teleportText = "[Teleport]";
            String hoverText = "Click to teleport to " + (villagerSpawnLoc != null ? "calculated Villager spawn" : "Island origin");
            // The click runs the /tp command as the clicking player, so it succeeds only where
            // that player may use /tp.
            Component tpLink = Component.text(teleportText, Style.style(NamedTextColor.GREEN, TextDecoration.UNDERLINED))
                                        .clickEvent(ClickEvent.runCommand(tpCommand))
                                        .hoverEvent(HoverEvent.showText(Component.text(hoverText, NamedTextColor.GRAY)));
            Component line2 = Component.text("     ").append(tpLink)
                                    .append(Component.text(" (" + teleportTarget.getBlockX() + "," + teleportTarget.getBlockY() + "," + teleportTarget.getBlockZ() + ") ", NamedTextColor.WHITE))
                                    .append(Component.text(distance + " Blocks Away", NamedTextColor.GRAY));
            player.sendMessage(line2);
        }
    }
    
     /**
      * Chooses one .nbt schematic for an island origin, either by configured weight or uniformly.
      * The random supplies one nextInt or one nextDouble depending on the path taken. Returns the
      * file paired with a "schematics/..." style path, or null when no files exist or the walk
      * fails.
      */
     private Pair<File, String> selectWeightedSchematicForCommand(Random random, ConfigManager configManager) {
        List<File> allSchematics = new ArrayList<>();
        // Schematics live under the plugin data folder's "schematics" directory. If that directory
        // is missing, the list stays empty and the method returns null below.
        File schematicsBaseDir = new File(plugin.getDataFolder(), "schematics");
        if (schematicsBaseDir.exists() && schematicsBaseDir.isDirectory()) {
            // Files.walk descends into subdirectories. The try-with-resources closes the stream.
            // Only regular files whose path ends in lower-case ".nbt" are kept.
            try (Stream<Path> paths = Files.walk(schematicsBaseDir.toPath())) {
                paths.filter(Files::isRegularFile)
                     .filter(path -> path.toString().endsWith(".nbt"))
                     .map(Path::toFile)
                     .forEach(allSchematics::add);
            } catch (IOException e) {
                // A walk failure aborts selection entirely instead of using a partial list.
                plugin.getLogger().warning("[LanridorCommand] Error loading schematics for command: " + e.getMessage());
                return null;
            }
        }

        if (allSchematics.isEmpty()) return null;

        // With no weights configured, every file is equally likely.
        List<IslandSpawnWeightConfig> weightConfigs = configManager.getIslandStructureConfig().getBase_island_spawn_weights();
        if (weightConfigs == null || weightConfigs.isEmpty()) {
            File randomFile = allSchematics.get(random.nextInt(allSchematics.size()));
            // Builds the pair's path from the file's location. A file at schematics/sky/isle.nbt
            // gives "sky/isle.nbt", with backslashes turned into forward slashes, and then
            // "schematics/sky/isle.nbt".
            String randomConfigPath = schematicsBaseDir.toPath().relativize(randomFile.toPath()).toString().replace("\\", "/");
            return new Pair<>(randomFile, "schematics/" + randomConfigPath);
        }

        double totalWeight = 0.0;
        List<IslandStructurePopulator.WeightedSchematic> weightedSchematics = new ArrayList<>();

        for (IslandSpawnWeightConfig weightConfig : weightConfigs) {
            String expectedPathSuffix = weightConfig.getSchematic_path();
            // Each configured path is resolved against the data folder, for example
            // "schematics/sky/isle.nbt", and not against the schematics directory.
            File targetFileInPluginDataFolder = new File(plugin.getDataFolder(), expectedPathSuffix);
            double weight = weightConfig.getSpawn_weight();

            File matchingFile = null;
            for (File schematicFile : allSchematics) {
                 try {
                    // Canonical paths let "schematics/./isle.nbt" or differing separators still
                    // match the walked file. A file whose canonical path throws is skipped for
                    // this entry only.
                    if (schematicFile.getCanonicalPath().equals(targetFileInPluginDataFolder.getCanonicalPath())) {
                        matchingFile = schematicFile;
                        break;
                    }
                } catch (IOException e) { /* ignore */ }
            }

            // Entries naming a missing file, or with weight zero or below, are dropped. Two
            // entries for the same file both count, so their weights add.
            if (matchingFile != null && weight > 0) {
                weightedSchematics.add(new IslandStructurePopulator.WeightedSchematic(matchingFile, weight, expectedPathSuffix));
                totalWeight += weight;
            }
        }

        // If no configured entry survived, selection falls back to a uniform pick, as when no
        // weights exist.
        if (weightedSchematics.isEmpty()) {
            File randomFile = allSchematics.get(random.nextInt(allSchematics.size()));
            String randomConfigPath = schematicsBaseDir.toPath().relativize(randomFile.toPath()).toString().replace("\\", "/");
            return new Pair<>(randomFile, "schematics/" + randomConfigPath);
        }

        // Cumulative-weight roulette. With weights 3 and 1, the total is 4 and randomValue lies in
        // [0, 4). A value of 2.5 falls below the running sum 3 and picks the first entry. A value
        // of 3.2 passes 3, falls below 4 and picks the second.
        double randomValue = random.nextDouble() * totalWeight;
        double cumulativeWeight = 0.0;
        for (IslandStructurePopulator.WeightedSchematic ws : weightedSchematics) {
            cumulativeWeight += ws.weight();
            if (randomValue < cumulativeWeight) {
                return new Pair<>(ws.file(), ws.configPath());
            }
        }
        
        // Reached only if rounding leaves randomValue at or above the final cumulative sum. The
        // last entry is then returned so the method never yields null at this point.
        IslandStructurePopulator.WeightedSchematic lastWS = weightedSchematics.get(weightedSchematics.size() - 1);
        return new Pair<>(lastWS.file(), lastWS.configPath());
    }

    /**
     * Case-sensitive wildcard matching with a star only at the ends. "*" matches anything.
     * "*isle*" means contains "isle". "*.nbt" means ends with ".nbt". "sky_*" means starts with
     * "sky_". Anything else must equal the name exactly.
     */
    private boolean matchesSchematicPatternForCommand(String schematicName, String pattern) {
        // A rule with a missing or empty pattern never matches, so it can never be chosen.
        if (pattern == null || pattern.isEmpty()) return false;
        // Tested before the both-ends case, which would otherwise treat "*" as start and end stars
        // with an invalid substring range.
        if (pattern.equals("*")) return true;
        // A star in the middle is not a wildcard. "a*b" starts and ends with letters, so it falls
        // through to the exact-equality check.
        if (pattern.startsWith("*") && pattern.endsWith("*")) {
            return schematicName.contains(pattern.substring(1, pattern.length() - 1));
        }
        if (pattern.startsWith("*")) {
            return schematicName.endsWith(pattern.substring(1));
        }
        if (pattern.endsWith("*")) {
            return schematicName.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return schematicName.equals(pattern);
    }


    /**
     * Finds the single nearest origin in the player's world. Unlike the list, no rule or spawn is
     * derived, so the teleport goes to the raw origin.
     */
    private void locateNearestIslandStructure(Player player, String commandLabel) {
        String worldName = player.getWorld().getName();
        if (!plugin.getConfigManager().isIslandStructuresEnabled()) {
            player.sendMessage(Component.text("Island Structures are disabled in the configuration.", NamedTextColor.RED));
            return;
        }
        List<Location> islandLocations = IslandStructurePopulator.getIslandStructureLocationsForWorld(worldName);
        if (islandLocations.isEmpty()) {
            player.sendMessage(Component.text("No Island Structures have been generated for this world yet.", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("Try exploring more areas to trigger world generation.", NamedTextColor.GRAY));
            return;
        }

        Location playerLocation = player.getLocation();
        Location nearestStructure = null;
        double nearestDistance = Double.MAX_VALUE;

        for (Location structureLocation : islandLocations) {
            // Same world filter as the list. Entries from another world or with no world are
            // ignored.
            if (structureLocation.getWorld() != null && structureLocation.getWorld().equals(player.getWorld())) {
                // Uses true distance because it is also the displayed value. The strict comparison
                // keeps the earliest entry in list order on ties.
                double distance = playerLocation.distance(structureLocation);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestStructure = structureLocation;
                }
            }
        }

        // Happens when every stored origin belongs to another world object, even though the
        // name-keyed list was not empty.
        if (nearestStructure == null) {
            player.sendMessage(Component.text("No Island Structures found in this world.", NamedTextColor.YELLOW));
            return;
        }
        
        // Rounded for display. A distance of 99.5 shows as 100.
        int distance = (int) Math.round(nearestDistance);
        int x = nearestStructure.getBlockX();
        int y = nearestStructure.getBlockY();
        int z = nearestStructure.getBlockZ();

        Component message = Component.text("The nearest Island Structure is at ", NamedTextColor.GREEN)
            .append(Component.text(x + ", " + y + ", " + z, NamedTextColor.WHITE))
            .append(Component.text(" (", NamedTextColor.GRAY))
            .append(Component.text(distance + " blocks away", NamedTextColor.AQUA))
            .append(Component.text(")", NamedTextColor.GRAY));
        player.sendMessage(message);

        // Also shown as plain text on the next line, for clients that cannot click.
        String tpCommand = "/tp " + x + " " + y + " " + z;
        Component tpLink = Component.text("[Teleport]", Style.style(NamedTextColor.GOLD, TextDecoration.UNDERLINED))
                .clickEvent(ClickEvent.runCommand(tpCommand))
                .hoverEvent(HoverEvent.showText(Component.text("Click to teleport to the Island Structure", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("Click here to teleport: ").append(tpLink));
         player.sendMessage(Component.text("Or use: ", NamedTextColor.GRAY).append(Component.text(tpCommand, NamedTextColor.WHITE)));
    }

    /**
     * Parses section-sign legacy codes and returns the whole name as plain text. Null passes
     * through as null. Names are compared, completed and displayed through this one helper, so
     * they stay consistent.
     */
    private String stripLegacyFormatting(String text) {
        // Null in gives null out, so callers can pass a missing custom name straight in and test
        // the result.
        if (text == null) {
            return null;
        }
        // Turns section-sign codes into styling, so "§6Old §lTom" becomes a component whose plain
        // text is "Old Tom".
        TextComponent component = LegacyComponentSerializer.legacySection().deserialize(text);
        return PlainTextComponentSerializer.plainText().serialize(component);
    }


    /**
     * Lists up to ten VillagerManager records in the player's world, nearest first. Each record
     * uses the live entity's position when that entity is loaded in the same world, and the stored
     * location otherwise.
     */
    private void listVillagers(Player player, String commandLabel) {
        if (villagerManager == null) {
            player.sendMessage(Component.text("Villager Manager is not available.", NamedTextColor.RED));
            return;
        }
        // The records come from the manager, not from scanning entities, so villagers it does not
        // track never appear here.
        Set<VillagerData> allPluginVillagers = villagerManager.getAllVillagerData();
        if (allPluginVillagers.isEmpty()) {
            player.sendMessage(Component.text("No villagers are registered by LanridorPlugin in the database.", NamedTextColor.YELLOW));
            return;
        }

        String playerWorldName = player.getWorld().getName();
        // Filters by world name string. A record with a null world name is excluded, because
        // playerWorldName.equals(null) is false.
        List<VillagerData> villagersInPlayerWorldData = allPluginVillagers.stream()
                .filter(villagerData -> playerWorldName.equals(villagerData.getWorldName()))
                .collect(Collectors.toList());

        if (villagersInPlayerWorldData.isEmpty()) {
            player.sendMessage(Component.text("No LanridorPlugin villagers found registered in your current world ('" + playerWorldName + "').", NamedTextColor.YELLOW));
            return;
        }

        // The comparator looks up the live entity on every comparison, so ordering uses the same
        // position preference as the displayed line. Squared distance avoids a square root per
        // comparison.
        villagersInPlayerWorldData.sort(Comparator.comparingDouble(villagerData -> {
            Location locationToCompare = villagerData.getLocation();
            if (villagerData.getEntityId() != null) {
                Entity liveEntity = Bukkit.getEntity(villagerData.getEntityId());
                // A live match must be a Villager in the player's world. Otherwise the stored
                // location is used.
                if (liveEntity instanceof Villager && liveEntity.getWorld().equals(player.getWorld())) {
                    locationToCompare = liveEntity.getLocation();
                }
            }
            return player.getLocation().distanceSquared(locationToCompare);
        }));

        player.sendMessage(Component.text("--- Lanridor Villagers in '" + playerWorldName + "' (Top 10 of " + villagersInPlayerWorldData.size() + ") --- ", NamedTextColor.GOLD));
        for (int i = 0; i < Math.min(10, villagersInPlayerWorldData.size()); i++) {
            VillagerData vd = villagersInPlayerWorldData.get(i);
            // A blank or null stored name is replaced by "Unnamed (DB ID: ...)" with the first
            // eight characters of the record's unique id.
            String displayName = vd.getFullName();
            if (displayName == null || displayName.trim().isEmpty()) {
                displayName = "Unnamed (DB ID: " + vd.getUniqueId().toString().substring(0,8) + ")";
            }

            // The stored location is the starting point. The live check below may replace both it
            // and the teleport command.
            Location locationToUse = vd.getLocation();
            boolean isLive = false;
            String tpCommand = "/tp " + locationToUse.getBlockX() + " " + locationToUse.getBlockY() + " " + locationToUse.getBlockZ();

            // A record with no entity id is always shown at its stored location.
            if (vd.getEntityId() != null) {
                Entity entity = Bukkit.getEntity(vd.getEntityId());
                if (entity instanceof Villager && entity.getWorld().equals(player.getWorld())) {
                    locationToUse = entity.getLocation();
                    isLive = true;
                    tpCommand = "/tp " + locationToUse.getBlockX() + " " + locationToUse.getBlockY() + " " + locationToUse.getBlockZ();
                }
            }

            int distance = (int) Math.round(player.getLocation().distance(locationToUse));
            // A "~" marks a distance measured from the stored location rather than a live entity.
            String distancePrefix = isLive ? "" : "~";
            String distanceString = " (" + distancePrefix + distance + " blocks away)";

            Component tpLink = Component.text("[Teleport]", Style.style(NamedTextColor.GREEN, TextDecoration.UNDERLINED))
                    .clickEvent(ClickEvent.runCommand(tpCommand))
                    .hoverEvent(HoverEvent.showText(Component.text("Click to teleport to " + displayName + (isLive ? "" : " (last known location)"), NamedTextColor.GRAY)));

            Component line = Component.text((i + 1) + ". ", NamedTextColor.AQUA)
                    .append(Component.text(displayName, NamedTextColor.WHITE))
                    .append(Component.text(" at " + locationToUse.getBlockX() + ", " + locationToUse.getBlockY() + ", " + locationToUse.getBlockZ(), NamedTextColor.YELLOW))
                    .append(Component.text(distanceString, NamedTextColor.GRAY))
                    .append(Component.text(" "))
                    .append(tpLink);
            player.sendMessage(line);
        }
        // Reports how many were cut by the cap. With 14 matches, the player sees ten lines and
        // then "... and 4 more."
        if (villagersInPlayerWorldData.size() > 10) {
            player.sendMessage(Component.text("... and " + (villagersInPlayerWorldData.size() - 10) + " more.", NamedTextColor.GRAY));
        }
    }

    /**
     * Searches the live villagers in the player's current world by custom name and does not
     * consult VillagerManager records. Given a name, it picks the nearest exact case-insensitive
     * match after stripping formatting. Without one, it picks the nearest villager with any
     * visible name.
     */
    private void locateVillager(Player player, String villagerNameArg, String commandLabel) {
        if (villagerManager == null && villagerNameArg != null) {
             player.sendMessage(Component.text("Villager Manager is not available for named lookup.", NamedTextColor.RED));
        }

        Location playerLocation = player.getLocation();
        Villager targetVillager = null;
        double nearestDistanceSquared = Double.MAX_VALUE;

        // The typed name is stripped too, so "§aBob" and "bob" both match a villager named
        // "§2Bob".
        String cleanVillagerNameArg = stripLegacyFormatting(villagerNameArg);

        if (cleanVillagerNameArg != null && !cleanVillagerNameArg.isEmpty()) { 
            for (Villager v : player.getWorld().getEntitiesByClass(Villager.class)) {
                String rawCustomName = v.getCustomName();
                String cleanCustomName = stripLegacyFormatting(rawCustomName);
                // When several villagers share the name, the strict squared-distance comparison
                // keeps the nearest, and the first one scanned on a tie.
                if (cleanCustomName != null && cleanVillagerNameArg.equalsIgnoreCase(cleanCustomName)) {
                    double distanceSquared = playerLocation.distanceSquared(v.getLocation());
                    if (distanceSquared < nearestDistanceSquared) {
                        nearestDistanceSquared = distanceSquared;
                        targetVillager = v;
                    }
                }
            }
            // The error echoes the name as typed, formatting codes included.
            if (targetVillager == null) {
                 player.sendMessage(Component.text("Villager named '", NamedTextColor.RED)
                                    .append(Component.text(villagerNameArg, NamedTextColor.WHITE))
                                    .append(Component.text("' not found in this world.", NamedTextColor.RED)));
                return;
            }
        } else { 
            // Villagers without a custom name are skipped. So is one whose name holds only
            // formatting codes, because it strips to an empty string.
            for (Villager v : player.getWorld().getEntitiesByClass(Villager.class)) {
                 String rawCustomName = v.getCustomName();
                 String cleanCustomName = stripLegacyFormatting(rawCustomName);
                if (cleanCustomName != null && !cleanCustomName.isEmpty()) {
                    double distanceSquared = playerLocation.distanceSquared(v.getLocation());
                    if (distanceSquared < nearestDistanceSquared) {
                        nearestDistanceSquared = distanceSquared;
                        targetVillager = v;
                    }
                }
            }
            if (targetVillager == null) {
                player.sendMessage(Component.text("No named villagers found nearby.", NamedTextColor.YELLOW));
                return;
            }
        }

        Location loc = targetVillager.getLocation();
        String rawName = targetVillager.getCustomName();
        // The shown name is the stripped form, consistent with how the match was made.
        String displayName = stripLegacyFormatting(rawName);
         if (displayName == null || displayName.isEmpty()) {
            displayName = "Unnamed Villager (ID: " + targetVillager.getUniqueId().toString().substring(0,8) + ")";
        }
        // Converts the stored squared distance back. 900 becomes 30, and 1056.25 gives 32.5, which
        // rounds to 33.
        int distanceBlocks = (int) Math.round(Math.sqrt(nearestDistanceSquared));

        Component message = Component.text("Found villager: ", NamedTextColor.GREEN)
            .append(Component.text(displayName, NamedTextColor.WHITE))
            .append(Component.text(" at ", NamedTextColor.GREEN))
            .append(Component.text(loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ(), NamedTextColor.WHITE))
            .append(Component.text(" (", NamedTextColor.GRAY))
            .append(Component.text(distanceBlocks + " blocks away", NamedTextColor.AQUA))
            .append(Component.text(")", NamedTextColor.GRAY));
        player.sendMessage(message);
        String tpCommand = "/tp " + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ();
        Component tpLink = Component.text("[Teleport]", Style.style(NamedTextColor.GOLD, TextDecoration.UNDERLINED))
                .clickEvent(ClickEvent.runCommand(tpCommand))
                .hoverEvent(HoverEvent.showText(Component.text("Click to teleport to " + displayName, NamedTextColor.GRAY)));
        player.sendMessage(Component.text("Click here to teleport: ").append(tpLink));
        player.sendMessage(Component.text("Or use: ", NamedTextColor.GRAY).append(Component.text(tpCommand, NamedTextColor.WHITE)));
    }

    /**
     * Lists up to ten End Portal Island locations in the player's world, nearest first, each with
     * a click-to-teleport link.
     */
    private void listEndPortalIslands(Player player, String commandLabel) {
        String worldName = player.getWorld().getName();
        if (!plugin.getConfigManager().isEndPortalIslandsEnabled()) {
            player.sendMessage(Component.text("End Portal Islands are disabled in the configuration.", NamedTextColor.RED));
            return;
        }

        // A Set, so stored order carries no meaning. The sort below fixes the order.
        Set<Location> portalLocations = EndPortalIslandPopulator.getPortalLocationsForWorld(worldName);

        // Both null and empty mean nothing has been recorded yet for this world name.
        if (portalLocations == null || portalLocations.isEmpty()) {
            player.sendMessage(Component.text("No End Portal Islands have been generated for this world yet.", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("Try exploring more areas or check server logs if generation is expected.", NamedTextColor.GRAY));
            return;
        }
        
        Location playerLocation = player.getLocation();
        // Keeps only locations whose world equals the player's world, then orders them ascending
        // by true distance.
        List<Location> sortedPortals = portalLocations.stream()
            .filter(portalLocation -> portalLocation.getWorld() != null && portalLocation.getWorld().equals(player.getWorld()))
            .sorted(Comparator.comparingDouble(playerLocation::distance))
            .collect(Collectors.toList());


        if (sortedPortals.isEmpty()) {
             player.sendMessage(Component.text("No End Portal Islands found in this world.", NamedTextColor.YELLOW));
            return;
        }


        player.sendMessage(Component.text("--- Nearest End Portal Islands (Top 10) --- ", NamedTextColor.GOLD));
        for (int i = 0; i < Math.min(10, sortedPortals.size()); i++) {
            Location loc = sortedPortals.get(i);
            // Recomputed per line for display and rounded half-up.
            int distance = (int) Math.round(playerLocation.distance(loc));
            String tpCommand = "/tp " + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ();
            
            Component tpLink = Component.text("[Teleport]", Style.style(NamedTextColor.GREEN, TextDecoration.UNDERLINED))
                .clickEvent(ClickEvent.runCommand(tpCommand))
                .hoverEvent(HoverEvent.showText(Component.text("Click to teleport to End Portal Island", NamedTextColor.GRAY)));

            Component line = Component.text((i + 1) + ". ", NamedTextColor.AQUA)
                .append(Component.text("End Portal Island at " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ(), NamedTextColor.WHITE))
                .append(Component.text(" (" + distance + " blocks away) ", NamedTextColor.GRAY))
                .append(tpLink);
            player.sendMessage(line);
        }
    }

    /**
     * Same lookup as listEndPortalIslands but keeps only the single nearest portal location.
     */
    private void locateNearestEndPortalIsland(Player player, String commandLabel) {
        String worldName = player.getWorld().getName();
        if (!plugin.getConfigManager().isEndPortalIslandsEnabled()) {
            player.sendMessage(Component.text("End Portal Islands are disabled in the configuration.", NamedTextColor.RED));
            return;
        }
        Set<Location> portalLocations = EndPortalIslandPopulator.getPortalLocationsForWorld(worldName);

        if (portalLocations == null || portalLocations.isEmpty()) {
            player.sendMessage(Component.text("No End Portal Islands have been generated for this world yet.", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("Try exploring more areas or check server logs if generation is expected.", NamedTextColor.GRAY));
            return;
        }

        Location playerLocation = player.getLocation();
        Location nearestPortal = null;
        double nearestDistance = Double.MAX_VALUE;

        // Linear scan with a strict comparison. On a distance tie, whichever equal entry the Set
        // yields first is kept.
        for (Location portalLoc : portalLocations) {
            if (portalLoc.getWorld() != null && portalLoc.getWorld().equals(player.getWorld())) {
                double distance = playerLocation.distance(portalLoc);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestPortal = portalLoc;
                }
            }
        }

        // Reached when every recorded location belongs to another world object.
        if (nearestPortal == null) {
            player.sendMessage(Component.text("No End Portal Islands found in this world.", NamedTextColor.YELLOW));
            return;
        }

        int distance = (int) Math.round(nearestDistance);
        int x = nearestPortal.getBlockX();
        int y = nearestPortal.getBlockY();
        int z = nearestPortal.getBlockZ();

        Component message = Component.text("The nearest End Portal Island is at ", NamedTextColor.GREEN)
            .append(Component.text(x + ", " + y + ", " + z, NamedTextColor.WHITE))
            .append(Component.text(" (", NamedTextColor.GRAY))
            .append(Component.text(distance + " blocks away", NamedTextColor.AQUA))
            .append(Component.text(")", NamedTextColor.GRAY));
        player.sendMessage(message);

        String tpCommand = "/tp " + x + " " + y + " " + z;
        Component tpLink = Component.text("[Teleport]", Style.style(NamedTextColor.GOLD, TextDecoration.UNDERLINED))
                .clickEvent(ClickEvent.runCommand(tpCommand))
                .hoverEvent(HoverEvent.showText(Component.text("Click to teleport to the End Portal Island", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("Click here to teleport: ").append(tpLink));
        player.sendMessage(Component.text("Or use: ", NamedTextColor.GRAY).append(Component.text(tpCommand, NamedTextColor.WHITE)));
    }


    /**
     * Always prints "/lanridor" regardless of the alias used. Reload is listed only for holders of
     * the permission that onCommand requires to run it.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Component.text("--- Lanridor Plugin Help ---", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/lanridor list island_structures", NamedTextColor.AQUA).append(Component.text(" - Lists nearest 10 island structures.", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/lanridor locate island_structure", NamedTextColor.AQUA).append(Component.text(" - Locates the nearest island structure.", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/lanridor list villagers", NamedTextColor.AQUA).append(Component.text(" - Lists nearest 10 named villagers with TP links.", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/lanridor locate villager [name]", NamedTextColor.AQUA).append(Component.text(" - Locates nearest named villager or by specific name.", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/lanridor list end_portal_islands", NamedTextColor.AQUA).append(Component.text(" - Lists nearest 10 End Portal Islands.", NamedTextColor.GRAY))); 
        sender.sendMessage(Component.text("/lanridor locate end_portal_island", NamedTextColor.AQUA).append(Component.text(" - Locates the nearest End Portal Island.", NamedTextColor.GRAY))); 
        if (sender.hasPermission("lanridor.admin")) {
            sender.sendMessage(Component.text("/lanridor reload", NamedTextColor.AQUA).append(Component.text(" - Reloads the plugin configuration.", NamedTextColor.GRAY)));
        }
        sender.sendMessage(Component.text("/lanridor info", NamedTextColor.AQUA).append(Component.text(" - Shows plugin information.", NamedTextColor.GRAY)));
    }

    /**
     * Completes one argument position at a time from fixed word lists, or from live villager names
     * for the locate villager argument. Returns an empty list, never null, when nothing matches,
     * so Bukkit offers no player-name fallback.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // Bukkit passes an empty last argument right after a space, so every candidate matches at
        // that point. Lowercasing makes the prefix test case-insensitive.
        String currentArg = args[args.length - 1].toLowerCase();

        // The first position offers the subcommands. "reload" appears only with the admin
        // permission, matching onCommand and sendHelp.
        if (args.length == 1) {
            completions.addAll(Arrays.asList("list", "locate", "info"));
            if (sender.hasPermission("lanridor.admin")) {
                completions.add("reload");
            }
        } else if (args.length == 2) {
            // Lowercased so the type words are offered after "LIST" as well as "list".
            String subCommand = args[0].toLowerCase();
            if (subCommand.equals("list")) {
                completions.addAll(Arrays.asList("island_structures", "villagers", "end_portal_islands")); 
            } else if (subCommand.equals("locate")) {
                completions.addAll(Arrays.asList("island_structure", "villager", "end_portal_island")); 
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("locate") && args[1].equalsIgnoreCase("villager")) {
            // Names come from villagers currently in the sender's world, stripped of formatting
            // and deduplicated. A multi-word name is offered as a single entry, while locate
            // rejoins all trailing arguments with spaces.
            if (sender instanceof Player) {
                Player player = (Player) sender;
                player.getWorld().getEntitiesByClass(Villager.class).stream()
                    .filter(v -> v.getCustomName() != null && !v.getCustomName().isEmpty())
                    .map(v -> stripLegacyFormatting(v.getCustomName())) 
                    .filter(name -> name != null && !name.isEmpty())
                    .distinct()
                    .forEach(completions::add);
            }
        }

        // Keeps candidates whose lowercase form starts with the typed prefix and returns them in
        // natural String order. Typing "lo" leaves only "locate".
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(currentArg))
                .sorted()
                .collect(Collectors.toList());
    }
}
