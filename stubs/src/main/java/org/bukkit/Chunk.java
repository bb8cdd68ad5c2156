// Stand-in for the Paper/Bukkit server API: a chunk of a world.
package org.bukkit;

import org.bukkit.persistence.PersistentDataContainer;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    PersistentDataContainer getPersistentDataContainer();

    long getInhabitedTime();

    void setInhabitedTime(long ticks);
}
