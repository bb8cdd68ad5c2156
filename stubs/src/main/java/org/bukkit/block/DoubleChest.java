// Stand-in for the Paper/Bukkit server API: a large chest, whose inventory spans its two chest halves.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final InventoryHolder leftSide;

    public DoubleChest(InventoryHolder leftSide) {
        this.leftSide = leftSide;
    }

    public InventoryHolder getLeftSide() {
        return leftSide;
    }
}
