// Stand-in for the Paper/Bukkit server API: an item lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;

public class Item extends Entity {
    public Item(Location location) {
        super(location);
    }
}
