// Stand-in for the Paper/Bukkit server API: an entity opened an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * Unlike Bukkit, holds the inventory itself, with no inventory view.
 */
public class InventoryOpenEvent extends Event implements Cancellable {
    private final Entity player;
    private final Inventory inventory;

    public InventoryOpenEvent(Entity player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    public Entity getPlayer() {
        return player;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
