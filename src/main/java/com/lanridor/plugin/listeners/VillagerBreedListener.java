package com.lanridor.plugin.listeners;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.VillagerManager;
import com.lanridor.plugin.data.VillagerData;

import java.util.Optional;
import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;

/**
 * Names a newborn villager and registers it with VillagerManager, but only when both parents are
 * already tracked there.
 */
public class VillagerBreedListener implements Listener {

    private final LanridorPlugin plugin;
    private final VillagerManager villagerManager;
    private final Random random = new Random();

    public VillagerBreedListener(LanridorPlugin plugin, VillagerManager villagerManager) {
        this.plugin = plugin;
        this.villagerManager = villagerManager;
    }

    @EventHandler
    public void onVillagerBreed(EntityBreedEvent event) {
        // Ensure the entities are villagers
        if (event.getEntityType() != EntityType.VILLAGER ||
            !(event.getMother() instanceof Villager) ||
            !(event.getFather() instanceof Villager) ||
            !(event.getEntity() instanceof Villager)) {
            return; // Not a villager breeding event we're interested in
        }

        // These casts rely on the instanceof checks above; without them a non-villager parent or
        // child would throw ClassCastException.
        Villager mother = (Villager) event.getMother();
        Villager father = (Villager) event.getFather();
        Villager child = (Villager) event.getEntity(); // The new baby villager

        // Get data for both parents from VillagerManager
        Optional<VillagerData> motherDataOpt = villagerManager.getVillagerDataByEntityId(mother.getUniqueId());
        Optional<VillagerData> fatherDataOpt = villagerManager.getVillagerDataByEntityId(father.getUniqueId());

        // If either parent isn't managed, the child gets no custom name or registration.
        if (motherDataOpt.isEmpty() || fatherDataOpt.isEmpty()) {
            plugin.getLogger().fine("Villager breeding occurred, but one or both parents not managed by VillagerManager. " +
                                   "Skipping custom naming/registration.");
            return;
        }

        VillagerData motherData = motherDataOpt.get();
        VillagerData fatherData = fatherDataOpt.get();

        // Generate child data
        String childFirstName = villagerManager.getRandomFirstName(); // Random first name
        String childLastName;
        if (random.nextBoolean()) { // 50/50 chance for either parent's last name
            childLastName = motherData.getLastName();
        } else {
            childLastName = fatherData.getLastName();
        }

        String childFullName = childFirstName + " " + childLastName;

        // Set the child's visible name
        child.setCustomNameVisible(true); // Make sure it's visible
        child.customName(Component.text(childFullName, NamedTextColor.WHITE));

        // Keep the child from despawning
        child.setPersistent(true);
        // Both flags are needed. Persistence keeps the villager saved with its chunk, and clearing
        // removeWhenFarAway stops distance-based despawning.
        child.setRemoveWhenFarAway(false);

        // Register the new child villager in VillagerManager
        VillagerData childData = new VillagerData(childFirstName, childLastName, Villager.Profession.NONE, child.getLocation(), child.getUniqueId());
        // The child starts with profession NONE at its birth location. The name is already
        // applied, so a failed registration leaves a named villager that is untracked and only
        // logged.
        boolean registered = villagerManager.registerBredVillager(childData);

        if (registered) {
            plugin.getLogger().info(String.format("Registered newly bred villager: %s (Parents: %s, %s)",
                                 childFullName, motherData.getFullName(), fatherData.getFullName()));
        } else {
            plugin.getLogger().warning("Set name for bred villager '" + childFullName + "' but failed to register its data.");
        }
    }
}
