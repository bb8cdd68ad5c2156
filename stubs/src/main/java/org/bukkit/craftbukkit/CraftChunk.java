// Stand-in for the server's chunk class: a chunk's data, inhabited time and internal handle.
package org.bukkit.craftbukkit;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Data and inhabited time live only in this object, unlike the server, which saves both with the
 * chunk.
 */
public class CraftChunk implements Chunk {
    private final World world;
    private final int x;
    private final int z;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final ChunkAccess handle = new ChunkAccess();
    private volatile long inhabitedTime;

    public CraftChunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public ChunkAccess getHandle() {
        return handle;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public long getInhabitedTime() {
        return inhabitedTime;
    }

    @Override
    public void setInhabitedTime(long ticks) {
        this.inhabitedTime = ticks;
    }
}
