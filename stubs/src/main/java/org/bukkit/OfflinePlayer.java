// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** Null when the server has never seen the player. */
    String getName();
    boolean hasPlayedBefore();
}
