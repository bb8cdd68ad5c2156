// Stand-in for the Paper/Bukkit server API: a chunk is unloading; it is saved unless a handler says not.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

public class ChunkUnloadEvent extends Event {
    private final Chunk chunk;
    private boolean saveChunk;

    public ChunkUnloadEvent(Chunk chunk, boolean save) {
        this.chunk = chunk;
        this.saveChunk = save;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public boolean isSaveChunk() {
        return saveChunk;
    }

    public void setSaveChunk(boolean saveChunk) {
        this.saveChunk = saveChunk;
    }
}
