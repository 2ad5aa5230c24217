// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity takes damage from another; handlers of EntityDamageEvent see it too. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) {
        super(entity);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
