// Stand-in for the Paper/Bukkit server API: a player, who also holds an inventory.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;

public class Player extends Entity implements InventoryHolder {
    public Player(Location location) {
        super(location);
    }
}
