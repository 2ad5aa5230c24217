// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A click in an inventory (no inventories in the stand-in). */
public class InventoryClickEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final HumanEntity whoClicked;

    public InventoryClickEvent(HumanEntity whoClicked) { this.whoClicked = whoClicked; }

    public HumanEntity getWhoClicked() { return whoClicked; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
