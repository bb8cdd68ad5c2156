// Stand-in for the Paper/Bukkit server API: a block, known by its location.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public interface Block {
    Location getLocation();

    default World getWorld() {
        return getLocation().getWorld();
    }
}
