// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player places a block (no blocks in the stand-in). */
public class BlockPlaceEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Player player;

    public BlockPlaceEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
