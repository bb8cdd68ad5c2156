// Stand-in for the Paper/Bukkit server API: whatever holds an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
}
