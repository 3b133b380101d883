/*
 * Handles a village command that lists recorded villages or teleports a player to one by name. The
 * argument count picks the path: none lists every village from the VillagerManager, one looks up
 * that village's location and teleports, and anything else prints usage. The manager is fetched
 * once in the constructor and checked on every call. Teleport results arrive asynchronously, so
 * the success or failure message is sent after onCommand has already returned.
 */
package com.lanridor.plugin.commands;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.VillagerManager;
import com.lanridor.plugin.data.VillageData;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class VillageCommand implements CommandExecutor {

    private final LanridorPlugin plugin;
    private final VillagerManager villagerManager;

    public VillageCommand(final LanridorPlugin plugin) {
        this.plugin = plugin;
        // Read only here, so if the plugin has no manager yet, this executor keeps answering with
        // the unavailable message for as long as it lives.
        this.villagerManager = plugin.getVillagerManager();
    }

    @Override
    public boolean onCommand(@NotNull final CommandSender sender, @NotNull final Command cmd, @NotNull final String label, @NotNull final String[] args) {
        // Guards every path below, which all dereference the manager.
        if (this.villagerManager == null) {
            sender.sendMessage(Component.text("Village Manager is not available.", NamedTextColor.RED));
            return true;
        }

        // Case 1: no arguments -> List all villages
        if (args.length == 0) {
            final Set<VillageData> villages = villagerManager.getAllVillages();
            if (villages.isEmpty()) {
                sender.sendMessage(Component.text("No villages have been recorded yet.", NamedTextColor.YELLOW));
                return true;
            }

            sender.sendMessage(Component.text("--- Recorded Villages --- ", NamedTextColor.GOLD));
            for (final VillageData village : villages) {
                // Built from the alias the sender typed, so clicking the link re-enters this
                // executor through the one-argument branch with the village name as args[0].
                final String tpCommand = "/" + label + " " + village.name();
                
                Component message = Component.text(" - ", NamedTextColor.GRAY)
                        .append(Component.text(village.name(), NamedTextColor.WHITE))
                        .append(Component.text(" (World: ", NamedTextColor.GRAY))
                        .append(Component.text(village.world(), NamedTextColor.AQUA))
                        .append(Component.text(", Coords: ", NamedTextColor.GRAY))
                        .append(Component.text(village.x() + ", " + village.y() + ", " + village.z(), NamedTextColor.AQUA))
                        .append(Component.text(") ", NamedTextColor.GRAY));

                // Players additionally get a clickable teleport link
                if (sender instanceof Player) {
                    final Component tpLink = Component.text("[Teleport]", Style.style(NamedTextColor.GREEN, TextDecoration.UNDERLINED))
                            .clickEvent(ClickEvent.runCommand(tpCommand))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to teleport to " + village.name(), NamedTextColor.GRAY)));
                    message = message.append(tpLink);
                }
                sender.sendMessage(message);
            }
            sender.sendMessage(Component.text("----------------------", NamedTextColor.GOLD));
            return true;
        }

        // Case 2: one argument (village name) -> Teleport
        if (args.length == 1) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Component.text("This command can only be run by a player to teleport.", NamedTextColor.RED));
                return true;
            }

            final String villageName = args[0];
            // An empty Optional covers both an unknown name and a village whose world is not
            // loaded, and the reply below names both causes.
            final Optional<Location> locationOpt = this.villagerManager.getVillageLocation(villageName);

            if (locationOpt.isPresent()) {
                final Location location = locationOpt.get();

                // Paper's async teleport returns at once; the future completes later with true or
                // false.
                final CompletableFuture<Boolean> teleportFuture = player.teleportAsync(location);

                // The callback runs only on normal completion, and it sends the result to the
                // player after this method has returned.
                teleportFuture.thenAccept(success -> {
                    if (success) {
                            player.sendMessage(Component.text("Teleported to village: ", NamedTextColor.GREEN).append(Component.text(villageName, NamedTextColor.WHITE)));
                    } else {
                        player.sendMessage(Component.text("Teleportation failed for an unknown reason.", NamedTextColor.RED));
                    }
                });
            } else {
                sender.sendMessage(Component.text("Village named '", NamedTextColor.RED)
                        .append(Component.text(villageName, NamedTextColor.WHITE))
                        .append(Component.text("' not found or its world is not loaded.", NamedTextColor.RED)));
            }
            // Returns true whether or not the village was found, because each outcome already sent
            // its own message.
            return true;
        }

        // Case 3: Incorrect usage
        sender.sendMessage(Component.text("Usage: /" + label + " [village_name]", NamedTextColor.RED));
        // Returning false makes Bukkit also send the usage text from the command's plugin.yml
        // entry, after the custom usage line above.
        return false;
    }
}
