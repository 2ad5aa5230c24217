// Stand-in for Vault's permission API (net.milkbowl.vault): only what PrivaLio calls.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

/** Vault's permission service, which a permission plugin provides through the ServicesManager. */
public abstract class Permission {
    public abstract String[] getPlayerGroups(Player player);

    public abstract boolean playerInGroup(Player player, String group);
}
