/*
 * Saves managed villagers from suffocation damage during their first two minutes after spawn by
 * moving them to a nearby open spot. The damage handler looks the villager up in the
 * VillagerManager and measures its age from the recorded spawn timestamp. Only then does it call
 * the random search, which samples up to 100 positions and starts an asynchronous teleport to the
 * first one that fits. Unmanaged villagers, older villagers and villagers with no spot found take
 * the damage as usual.
 */
package com.lanridor.plugin.listeners;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.VillagerManager;
import com.lanridor.plugin.data.VillagerData;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public class VillagerSuffocationListener implements Listener {

    private final LanridorPlugin plugin;
    private final VillagerManager villagerManager;
    private final Random random = new Random();

    /**
     * Age window in milliseconds: 2 × 60 × 1000 = 120000, compared against the difference between
     * the wall clock and the stored spawn timestamp.
     */
    private static final long TWO_MINUTES_MS = 2 * 60 * 1000;
    /**
     * Horizontal half-width of the search square: offsets run from -32 to +32, so each try lands
     * in a 65 by 65 block area around the villager.
     */
    private static final int SEARCH_RADIUS = 32;
    /**
     * Upper bound on random samples; positions are drawn independently, so the same spot may be
     * tested more than once.
     */
    private static final int MAX_TELEPORT_ATTEMPTS = 100;

    // Materials a relocated villager may stand on
    private static final List<Material> ACCEPTABLE_GROUND_MATERIALS = Arrays.asList(
            Material.GRASS_BLOCK,
            Material.DIRT,
            Material.COARSE_DIRT,
            Material.PODZOL,
            Material.STONE,
            Material.COBBLESTONE,
            Material.ANDESITE,
            Material.DIORITE,
            Material.GRANITE,
            Material.SAND,
            Material.RED_SAND,
            Material.GRAVEL,
            Material.OAK_PLANKS,
            Material.SPRUCE_PLANKS,
            Material.BIRCH_PLANKS,
            Material.JUNGLE_PLANKS,
            Material.ACACIA_PLANKS,
            Material.DARK_OAK_PLANKS,
            Material.MANGROVE_PLANKS,
            Material.CHERRY_PLANKS,
            Material.BAMBOO_PLANKS,
            Material.CRIMSON_PLANKS,
            Material.WARPED_PLANKS,
            Material.NETHERRACK,
            Material.CRIMSON_NYLIUM,
            Material.WARPED_NYLIUM,
            Material.SOUL_SAND,
            Material.SOUL_SOIL,
            Material.END_STONE,
            Material.SANDSTONE,
            Material.RED_SANDSTONE,
            Material.BRICKS,
            Material.STONE_BRICKS,
            Material.MUD_BRICKS,
            Material.DEEPSLATE_BRICKS,
            Material.DEEPSLATE_TILES,
            Material.BLACKSTONE,
            Material.POLISHED_BLACKSTONE_BRICKS,
            Material.TERRACOTTA,
            Material.WHITE_BED, Material.ORANGE_BED, Material.MAGENTA_BED, Material.LIGHT_BLUE_BED, // Beds
            Material.YELLOW_BED, Material.LIME_BED, Material.PINK_BED, Material.GRAY_BED,
            Material.LIGHT_GRAY_BED, Material.CYAN_BED, Material.PURPLE_BED, Material.BLUE_BED,
            Material.BROWN_BED, Material.GREEN_BED, Material.RED_BED, Material.BLACK_BED,
            Material.BARREL, // Common villager workstations
            Material.BLAST_FURNACE, Material.BREWING_STAND, Material.CARTOGRAPHY_TABLE, Material.CAULDRON,
            Material.COMPOSTER, Material.FLETCHING_TABLE, Material.GRINDSTONE, Material.LECTERN,
            Material.LOOM, Material.SMITHING_TABLE, Material.SMOKER, Material.STONECUTTER
    );


    public VillagerSuffocationListener(LanridorPlugin plugin, VillagerManager villagerManager) {
        this.plugin = plugin;
        this.villagerManager = villagerManager;
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Both checks come before the cast below, so the cast only runs for villager entities
        // taking suffocation damage.
        if (event.getEntityType() != EntityType.VILLAGER || event.getCause() != EntityDamageEvent.DamageCause.SUFFOCATION) {
            return;
        }

        Villager villager = (Villager) event.getEntity();
        Optional<VillagerData> villagerDataOpt = villagerManager.getVillagerDataByEntityId(villager.getUniqueId());

        if (villagerDataOpt.isEmpty()) {
            // Not a managed villager, ignore
            return;
        }

        VillagerData villagerData = villagerDataOpt.get();
        // Age is measured in real time, not game ticks; for example, spawned at 1000 ms and now at
        // 61000 ms gives 60000 ms, inside the window.
        long timeSinceSpawn = System.currentTimeMillis() - villagerData.getSpawnTimestamp();

        // The comparison is strictly greater, so a villager exactly 120000 ms old is still
        // relocated.
        if (timeSinceSpawn > TWO_MINUTES_MS) {
            // Spawned more than 2 minutes ago, allow normal suffocation
            return;
        }

        plugin.getLogger().info("Managed villager " + villagerData.getFullName() +
                                " (" + villager.getUniqueId() + ") is suffocating shortly after spawn (" +
                                timeSinceSpawn + "ms ago). Attempting relocation...");

        // The search runs synchronously inside the damage handler and reads up to 300 blocks (100
        // tries × 3 blocks) before returning.
        boolean teleported = findAndTeleportToSafeLocation(villager);

        if (teleported) {
            event.setCancelled(true); // Cancel suffocation damage only if teleport was successful
            plugin.getLogger().info("Successfully relocated villager " + villagerData.getFullName() + " to a safe location.");
        } else {
            plugin.getLogger().fine("Failed to find a safe relocation spot for villager " +
                                 villagerData.getFullName() + " near " + formatLocation(villager.getLocation()));
            // Suffocation damage will still apply if teleport fails
        }
    }

    /**
     * Returns true once a sampled position passes the checks and a teleport has been requested,
     * and false when the world is null or all 100 samples fail. Each sample tests a ground block,
     * the feet block above it and the head block above that.
     */
    private boolean findAndTeleportToSafeLocation(Villager villager) {
        Location currentLocation = villager.getLocation();
        World world = currentLocation.getWorld();
        if (world == null) return false;

        int originX = currentLocation.getBlockX();
        int originY = currentLocation.getBlockY();
        int originZ = currentLocation.getBlockZ();

        for (int i = 0; i < MAX_TELEPORT_ATTEMPTS; i++) {
            // nextInt(65) yields 0 to 64, and subtracting 32 gives -32 to +32, centred on the
            // villager's block column.
            int offsetX = random.nextInt(SEARCH_RADIUS * 2 + 1) - SEARCH_RADIUS;
            // nextInt(5) yields 0 to 4, and subtracting 2 gives a vertical offset of -2 to +2
            // around the villager's block height.
            int offsetY = random.nextInt(5) - 2; // -2 to +2 Y offset
            int offsetZ = random.nextInt(SEARCH_RADIUS * 2 + 1) - SEARCH_RADIUS;

            int checkX = originX + offsetX;
            int checkY = originY + offsetY;
            int checkZ = originZ + offsetZ;

            // The ground block sits one below the sampled height and the head block one above it,
            // so a fit needs solid footing plus two free blocks.
            Block feetBlock = world.getBlockAt(checkX, checkY, checkZ);
            Block headBlock = world.getBlockAt(checkX, checkY + 1, checkZ);
            Block groundBlock = world.getBlockAt(checkX, checkY - 1, checkZ);

            // Check if the ground block is one of the acceptable materials
            // and if the two blocks above ground are air.
            if (ACCEPTABLE_GROUND_MATERIALS.contains(groundBlock.getType()) &&
                groundBlock.getType().isSolid() && !groundBlock.isLiquid() && // Solid and not liquid (water/lava)
                feetBlock.getType().isAir() &&
                headBlock.getType().isAir()) {

                // Target location: center of the block where feet are
                Location safeLocation = new Location(world, checkX + 0.5, checkY, checkZ + 0.5,
                                                currentLocation.getYaw(), currentLocation.getPitch());

                // Teleport asynchronously
                 villager.teleportAsync(safeLocation).thenAccept(success -> {
                    // Runs when the teleport future completes, and a false result is only logged,
                    // because the return value below does not wait for it.
                    if (!success) {
                        plugin.getLogger().warning("Asynchronous teleport failed for villager " + villager.getUniqueId() + " to " + formatLocation(safeLocation));
                    }
                });
                // Returned without waiting for the future, so true means a teleport was started,
                // not that it finished.
                return true;
            }
        }
        return false; // Failed to find a spot after all attempts
    }

    private String formatLocation(Location loc) {
        // Guards against a null world before getName is called, returning fixed placeholder text
        // instead.
        if (loc == null || loc.getWorld() == null) return "invalid location";
        // Coordinates are rounded to one decimal, e.g. (12.5, 64.0, -3.5 in world).
        return String.format("(%.1f, %.1f, %.1f in %s)", loc.getX(), loc.getY(), loc.getZ(), loc.getWorld().getName());
    }
}
