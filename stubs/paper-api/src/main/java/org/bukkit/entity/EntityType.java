// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.entity;

public enum EntityType { PLAYER, VILLAGER, ARMOR_STAND }
