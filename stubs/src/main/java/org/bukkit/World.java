// Stand-in for the Paper/Bukkit server API: a world's loaded chunks, and the chunks it keeps once saved.
package org.bukkit;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.craftbukkit.CraftChunk;
import org.bukkit.event.world.ChunkUnloadEvent;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final Server server;
    private final String name;
    private final File folder;
    private final Environment environment;
    private final Map<Long, CraftChunk> loaded = new ConcurrentHashMap<>();
    private final Map<Long, CraftChunk> stored = new ConcurrentHashMap<>();

    World(Server server, String name, File folder, Environment environment) {
        this.server = server;
        this.name = name;
        this.folder = folder;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /** Loads the chunk: the stored one when it was saved before, else a new empty one. */
    public Chunk getChunkAt(int x, int z) {
        return loaded.computeIfAbsent(key(x, z), k -> {
            CraftChunk saved = stored.get(k);
            return saved != null ? saved : new CraftChunk(this, x, z);
        });
    }

    public Chunk[] getLoadedChunks() {
        return loaded.values().toArray(new Chunk[0]);
    }

    /** Fires ChunkUnloadEvent, then keeps the chunk's data when it is saved and forgets it when not. */
    public boolean unloadChunk(Chunk chunk) {
        long key = key(chunk.getX(), chunk.getZ());
        if (loaded.get(key) != chunk) {
            return false;
        }
        ChunkUnloadEvent event = new ChunkUnloadEvent(chunk, true);
        server.getPluginManager().callEvent(event);
        loaded.remove(key);
        if (event.isSaveChunk()) {
            stored.put(key, (CraftChunk) chunk);
        } else {
            stored.remove(key);
        }
        return true;
    }

    /** Whether the chunk is loaded or was saved. */
    public boolean isChunkGenerated(int x, int z) {
        return loaded.containsKey(key(x, z)) || stored.containsKey(key(x, z));
    }

    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }
}
