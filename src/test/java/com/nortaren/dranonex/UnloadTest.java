/*
 * Unloads chunks and checks what the plug-in's unload listener decides: whether the data is kept,
 * the markers, the internal unsaved flag and the forcer's counters. lived loads chunk (x, 0) with
 * a given InhabitedTime.
 */
package com.nortaren.dranonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftChunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class UnloadTest extends ServerTestBase {

    private Chunk lived(int x, long inhabitedTime) {
        Chunk chunk = world.getChunkAt(x, 0);
        chunk.setInhabitedTime(inhabitedTime);
        return chunk;
    }

    private boolean unloadAndSaved(Chunk chunk) {
        world.unloadChunk(chunk);
        // The chunk is no longer loaded, so this is true only if the unload event still said to
        // save it.
        return world.isChunkGenerated(chunk.getX(), chunk.getZ());
    }

    @Test
    void forcedChunkIsSavedOnceWithItsMarkersRemoved() throws Exception {
        enable(null);
        Location placed = new Location(world, 8, 64, 8);
        server.getPluginManager().callEvent(new BlockPlaceEvent(() -> placed));

        assertTrue(unloadAndSaved(placed.getChunk()));
        // Reloads the chunk that was saved, whose markers the plug-in has removed.
        Chunk reloaded = world.getChunkAt(0, 0);
        PersistentDataContainer data = reloaded.getPersistentDataContainer();
        assertNull(data.get(plugin.chunkForcer.keys.forceSaveKey, PersistentDataType.BYTE));
        assertNull(data.get(plugin.chunkForcer.keys.forceSaveTimeKey, PersistentDataType.LONG));
        // Without its markers, the chunk is no longer forced, so this second unload discards it.
        assertFalse(unloadAndSaved(reloaded));
    }

    @Test
    void chunkBelowMinInhabitedTimeIsDiscardedMarkedCleanCountedAndLogged() throws Exception {
        // Sets a threshold of 1200 and turns on debug logging, whose skip line is checked at the
        // end.
        enable("debug: true\nmin-inhabited-time: 1200\n");
        List<Boolean> saveFlags = new CopyOnWriteArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            // MONITOR records the final save flag after the plug-in's handler has set it.
            @EventHandler(priority = EventPriority.MONITOR)
            public void record(ChunkUnloadEvent event) {
                saveFlags.add(event.isSaveChunk());
            }
        }, plugin);
        List<String> log = new CopyOnWriteArrayList<>();
        plugin.getLogger().addHandler(onLog(log::add));
        // 1200 is kept and 1199 is discarded, so a chunk exactly at the threshold counts as lived
        // in.
        Chunk kept = lived(1, 1200);
        Chunk discarded = lived(2, 1199);

        assertTrue(unloadAndSaved(kept));
        assertFalse(unloadAndSaved(discarded));
        assertEquals(List.of(true, false), saveFlags);
        // The discarded chunk's handle is marked as written, while the kept one still waits to be
        // written.
        assertFalse(((CraftChunk) discarded).getHandle().unsaved);
        assertTrue(((CraftChunk) kept).getHandle().unsaved);
        // The data was forgotten, so getChunkAt builds a new chunk with InhabitedTime 0.
        assertEquals(0, world.getChunkAt(2, 0).getInhabitedTime());
        // Both unloads were checked and one was skipped.
        assertEquals(2, plugin.chunkForcer.checkedChunks.get());
        assertEquals(1, plugin.chunkForcer.skippedChunks.get());
        assertTrue(log.stream().anyMatch(line -> line.startsWith("[Debug] Skipped saving chunk [2, 0] in world")), log::toString);
    }

    @Test
    void chunkAnotherListenerWillNotSaveIsLeftAlone() throws Exception {
        enable(null);
        server.getPluginManager().registerEvents(new Listener() {
            // Another listener turns saving off, and the zero counters below show the plug-in then
            // left the chunk alone.
            @EventHandler(priority = EventPriority.LOW)
            public void discard(ChunkUnloadEvent event) {
                event.setSaveChunk(false);
            }
        }, plugin);
        Chunk chunk = lived(3, 0);

        assertFalse(unloadAndSaved(chunk));
        // The plug-in did not mark this chunk as written.
        assertTrue(((CraftChunk) chunk).getHandle().unsaved);
        assertEquals(0, plugin.chunkForcer.checkedChunks.get());
        assertEquals(0, plugin.chunkForcer.skippedChunks.get());
    }

    @Test
    void pluginDisabledOrWorldDisabledSavesEveryChunk() throws Exception {
        // With the plug-in turned off in config, even a chunk with InhabitedTime 0 is saved.
        enable("enabled: false\n");
        assertTrue(unloadAndSaved(lived(4, 0)));

        // Rewrites the config and reloads it without re-enabling, so the world's own disabled
        // entry decides.
        Files.writeString(folder.toPath().resolve("plugins/DranoNex/config.yml"), "worlds:\n  disabled: [world]\n");
        plugin.config.reload();
        assertTrue(unloadAndSaved(lived(5, 0)));
    }
}
