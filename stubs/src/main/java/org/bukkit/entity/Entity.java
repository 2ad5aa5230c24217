// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
    UUID getUniqueId();
}
