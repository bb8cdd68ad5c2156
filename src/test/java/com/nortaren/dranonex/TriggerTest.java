/*
 * Fires events at chosen chunks and checks, through the force_save markers, which chunks the
 * plug-in's listeners force. forcedChunks counts forced chunks among the loaded ones.
 */
package com.nortaren.dranonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class TriggerTest extends ServerTestBase {

    private static Location at(World world, int chunkX, int chunkZ) {
        // Aims at the middle of the chunk, e.g. chunk 3 gives x 56, and 56 >> 4 is 3 again.
        return new Location(world, chunkX * 16 + 8, 64, chunkZ * 16 + 8);
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private long forcedChunks(World world) {
        return Arrays.stream(world.getLoadedChunks()).filter(this::forced).count();
    }

    @Test
    void eachTriggerForcesTheChunkItsHandlerNames() throws Exception {
        enable(null);
        // The player stands in chunk (20, 20), so a forced chunk there would mean the actor's
        // chunk was forced instead of the target's.
        Player player = new Player(at(world, 20, 20));

        call(new BlockPlaceEvent(() -> at(world, 0, 0)));
        call(new BlockBreakEvent(() -> at(world, 1, 0)));
        call(new EntityDamageByEntityEvent(player, new Entity(at(world, 2, 0))));
        // The arrow and its shooter stand far from the entity it hit.
        call(new EntityDamageByEntityEvent(new Projectile(at(world, 21, 20), player), new Entity(at(world, 3, 0))));
        call(new EntityPickupItemEvent(player, new Item(at(world, 4, 0))));
        call(new PlayerDropItemEvent(player, new Item(at(world, 5, 0))));
        Container chest = () -> at(world, 6, 0);
        call(new InventoryOpenEvent(player, new Inventory(chest)));
        Container leftHalf = () -> at(world, 7, 0);
        // For a double chest, the chunk to force is that of the left half, chunk 7.
        call(new InventoryOpenEvent(player, new Inventory(new DoubleChest(leftHalf))));

        for (int x = 0; x <= 7; x++) {
            assertTrue(forced(world.getChunkAt(x, 0)), "chunk " + x);
        }
        // Neither the player's chunk nor the arrow's is forced, so forcing follows the block, the
        // target or the item.
        assertFalse(forced(world.getChunkAt(20, 20)));
        assertFalse(forced(world.getChunkAt(21, 20)));
    }

    @Test
    void rangeOneForcesTheSquareAroundTheTrigger() throws Exception {
        // Range 1 widens block-break forcing to the 3 × 3 square of chunks around the trigger.
        enable("triggers:\n  block-break:\n    range: 1\n");

        // Block x -1 lies in chunk -1 (-1 >> 4 is -1), so the square spans x -2 to 0 and z -1 to
        // 1.
        call(new BlockBreakEvent(() -> new Location(world, -1, 64, 0)));

        for (int x = -2; x <= 0; x++) {
            for (int z = -1; z <= 1; z++) {
                assertTrue(forced(world.getChunkAt(x, z)), x + ", " + z);
            }
        }
        // Exactly 9, so no chunk outside the square is forced.
        assertEquals(9, forcedChunks(world));
    }

    @Test
    void eventsTheHandlersTurnAwayForceNothing() throws Exception {
        World nether = server.createWorld("nether", World.Environment.NETHER);
        World other = server.createWorld("other", World.Environment.NORMAL);
        // Block-place is turned off, "other" is not in the enabled list, and "nether" is both
        // enabled and disabled.
        enable("triggers:\n  block-place:\n    enabled: false\n"
            + "worlds:\n  enabled: [world, nether]\n  disabled: [nether]\n");
        Entity mob = new Entity(at(world, 9, 9));
        Player player = new Player(at(world, 9, 9));

        call(new BlockPlaceEvent(() -> at(world, 0, 0)));
        call(new BlockBreakEvent(() -> at(other, 1, 0)));
        // The disabled list wins over the enabled list.
        call(new BlockBreakEvent(() -> at(nether, 1, 0)));
        // The attacker is a mob, not a player.
        call(new EntityDamageByEntityEvent(mob, new Entity(at(world, 2, 0))));
        // The projectile's shooter is a mob.
        call(new EntityDamageByEntityEvent(new Projectile(at(world, 3, 0), mob), new Entity(at(world, 3, 0))));
        call(new EntityPickupItemEvent(mob, new Item(at(world, 4, 0))));
        // The inventory belongs to a player, not to a container.
        call(new InventoryOpenEvent(player, new Inventory(player)));
        BlockBreakEvent cancelled = new BlockBreakEvent(() -> at(world, 5, 0));
        cancelled.setCancelled(true);
        call(cancelled);

        // No event in any of the three worlds may force a chunk.
        assertEquals(0, forcedChunks(world) + forcedChunks(nether) + forcedChunks(other));
    }
}
