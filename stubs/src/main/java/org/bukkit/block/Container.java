// Stand-in for the Paper/Bukkit server API: a block that holds an inventory, such as a chest.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends InventoryHolder {
    Location getLocation();
}
