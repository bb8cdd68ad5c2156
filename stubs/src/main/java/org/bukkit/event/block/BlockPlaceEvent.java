// Stand-in for the Paper/Bukkit server API: a player placed a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    public BlockPlaceEvent(Block placed) {
        super(placed);
    }
}
