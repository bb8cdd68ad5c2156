// Stand-in for the Paper/Bukkit server API: a player broke a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockBreakEvent extends BlockEvent implements Cancellable {
    public BlockBreakEvent(Block broken) {
        super(broken);
    }
}
