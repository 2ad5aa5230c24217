// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
