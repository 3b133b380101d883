/*
 * Tests how islands are chosen and how rules are matched, in both the island populator and the
 * structure modification service. Private methods are called through reflection. Each test builds
 * a PluginFixture over a temporary data folder. It writes weight lists and rules straight onto the
 * loaded island configuration object, and creates the schematic files as empty files under
 * schematics/island.
 */
package com.lanridor.plugin.generation.populators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanridor.plugin.PendingIslandStructureData;
import com.lanridor.plugin.config.islands.IslandRule;
import com.lanridor.plugin.config.islands.IslandSpawnWeightConfig;
import com.lanridor.plugin.data.PlacedStructureData;
import com.lanridor.plugin.services.StructureModificationService;
import com.lanridor.plugin.utils.Pair;

class IslandRulesTest {

    /**
     * Empty files are enough here, because the tests depend only on whether a file exists.
     */
    private static void islands(Path dataFolder, String... names) throws Exception {
        Files.createDirectories(dataFolder.resolve("schematics/island"));
        for (String n : names) Files.createFile(dataFolder.resolve("schematics/island/" + n));
    }

    /**
     * Arguments come in pairs of file name and weight. For example, ("a.nbt", 3, "b.nbt", 1) gives
     * two entries under schematics/island, weighted 3.0 and 1.0.
     */
    private static List<IslandSpawnWeightConfig> weights(Object... pathAndWeight) {
        List<IslandSpawnWeightConfig> list = new ArrayList<>();
        for (int i = 0; i < pathAndWeight.length; i += 2) {
            IslandSpawnWeightConfig w = new IslandSpawnWeightConfig();
            w.setSchematic_path("schematics/island/" + pathAndWeight[i]);
            w.setSpawn_weight(((Number) pathAndWeight[i + 1]).doubleValue());
            list.add(w);
        }
        return list;
    }

    private static IslandRule rule(String pattern, double chance) {
        IslandRule r = new IslandRule();
        r.setName(pattern + "@" + chance);
        r.setMain_island_schematic_pattern(pattern);
        r.setApplication_chance(chance);
        return r;
    }

    /** Draws follow the weights; a zero weight and a configured file that does not exist are never chosen. */
    @Test
    void weightedChoice(@TempDir Path dir) throws Exception {
        // missing.nbt gets a weight below but is never created on disk.
        islands(dir, "a.nbt", "b.nbt", "c.nbt");
        try (PluginFixture fx = new PluginFixture(dir, 1)) {
            fx.plugin.getConfigManager().getIslandStructureConfig()
                    .setBase_island_spawn_weights(weights("a.nbt", 3, "b.nbt", 1, "c.nbt", 0, "missing.nbt", 5));
            IslandStructurePopulator populator = new IslandStructurePopulator(fx.plugin, fx.world);
            Method select = IslandStructurePopulator.class.getDeclaredMethod("selectWeightedSchematic", Random.class);
            select.setAccessible(true);
            Map<String, Integer> counts = new HashMap<>();
            // A fixed seed makes the 2000 draws repeatable.
            Random random = new Random(7);
            for (int i = 0; i < 2000; i++) {
                Pair<?, ?> p = (Pair<?, ?>) select.invoke(populator, random);
                counts.merge((String) p.second(), 1, Integer::sum);
            }
            // Neither c.nbt (weight 0) nor missing.nbt is ever drawn.
            assertEquals(Set.of("schematics/island/a.nbt", "schematics/island/b.nbt"), counts.keySet());
            // Of the usable weights 3 and 1, a.nbt should take 3/4 of the 2000 draws, which is
            // 1500. A deviation of up to 100 is allowed.
            assertEquals(1500, counts.get("schematics/island/a.nbt"), 100);
        }
    }

    /** Both matchers: the populator's (choosing the rule) and the modification service's (applying it). */
    @Test
    void globPatterns(@TempDir Path dir) throws Exception {
        // Each case gives a pattern and whether it matches birch_island_villager.nbt. A * stands
        // for any run of characters. Any other part must match up to the end of the name, so the
        // pattern without .nbt fails.
        Object[][] cases = {
                {"*", true}, {"birch*", true}, {"spruce*", false}, {"*_island_villager.nbt", true},
                {"*_island_villager", false}, {"*island*", true}, {"*desert*", false},
                {"birch_island_villager.nbt", true}, {"birch.nbt", false}};
        String name = "birch_island_villager.nbt";
        try (PluginFixture fx = new PluginFixture(dir, 1)) {
            IslandStructurePopulator populator = new IslandStructurePopulator(fx.plugin, fx.world);
            Method chooses = IslandStructurePopulator.class.getDeclaredMethod("matchesSchematicPattern", String.class, String.class);
            chooses.setAccessible(true);
            Method applies = StructureModificationService.class.getDeclaredMethod("matchesRulePattern", PlacedStructureData.class, IslandRule.class);
            applies.setAccessible(true);
            StructureModificationService service = new StructureModificationService(fx.plugin);
            // The placed structure carries the full schematic path, while the populator's matcher
            // gets only the file name. Both matchers must still give the same answer in every
            // case.
            PlacedStructureData placed = new PlacedStructureData("schematics/island/" + name, "island_main", new Location(fx.world, 0, 0, 0));
            for (Object[] c : cases) {
                assertEquals(c[1], chooses.invoke(populator, name, c[0]), "choose " + c[0]);
                assertEquals(c[1], applies.invoke(service, placed, rule((String) c[0], 1)), "apply " + c[0]);
            }
            // An empty pattern matches nothing, unlike *.
            assertEquals(false, chooses.invoke(populator, name, ""));
        }
    }

    /** populate of the chunk holding a ring position queues the island with the rule that matches and passes its chance. */
    @Test
    void ruleChosenByPatternAndChance(@TempDir Path dir) throws Exception {
        islands(dir, "birch_island_villager.nbt");
        try (PluginFixture fx = new PluginFixture(dir, 5)) {
            // These settings replace all rings with one ring holding one island at exactly
            // distance 100 and angle 0. That puts it at x 100, z 0, inside chunk 6 (100 >> 4).
            String rings = "generation.features.island_structures.distribution_rings";
            fx.config().set(rings, null);
            fx.config().set(rings + ".one.num_structures", 1);
            fx.config().set(rings + ".one.min_distance", 100);
            fx.config().set(rings + ".one.max_distance", 100);
            fx.config().set(rings + ".one.initial_angle_offset_degrees", "0");
            var islandConfig = fx.plugin.getConfigManager().getIslandStructureConfig();
            islandConfig.setBase_island_spawn_weights(weights("birch_island_villager.nbt", 1));
            // The first rule fails on its zero chance and the second on its pattern. Only the
            // third both matches and passes its chance, so it must be the one applied.
            IslandRule never = rule("*", 0), otherName = rule("spruce*", 1), wanted = rule("birch*", 1);
            islandConfig.setIsland_structure_rules(List.of(never, otherName, wanted));

            IslandStructurePopulator populator = new IslandStructurePopulator(fx.plugin, fx.world);
            // Populating chunk 6, 0 queues the island at the ring position. The region reads as
            // air throughout.
            populator.populate(fx.world, new Random(), 6, 0, fx.emptyRegion);
            PendingIslandStructureData queued = fx.plugin.getPendingDeterministicIslandStructures().poll();
            assertEquals(100, queued.location().getBlockX());
            assertSame(wanted, queued.appliedRule());

            // With every rule now failing on chance or pattern, the island is still queued, but
            // with no rule.
            wanted.setApplication_chance(0);
            populator.populate(fx.world, new Random(), 6, 0, fx.emptyRegion);
            assertNull(fx.plugin.getPendingDeterministicIslandStructures().poll().appliedRule());
        }
    }
}
