/*
 * Enables the plug-in without a config of its own. It checks that the bundled config.yml is copied
 * byte for byte, that one timer is pending, that a placed block forces its chunk, and that
 * disabling leaves nothing pending.
 */
package com.nortaren.dranonex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.Test;

class DranoNexPluginTest extends ServerTestBase {

    @Test
    void startsByPluginYmlWritesDefaultConfigForcesPlacedBlocksChunkAndStopsTimer() throws Exception {
        enable(null);

        File config = new File(folder, "plugins/DranoNex/config.yml");
        try (InputStream bundled = DranoNexPlugin.class.getResourceAsStream("/config.yml")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(config.toPath()));
        }
        assertEquals(1, server.getScheduler().getPendingTasks().size(), "the cleanup timer");

        // Block (-1, 40) lies in chunk (-1, 2).
        Location placed = new Location(world, -1, 64, 40);
        server.getPluginManager().callEvent(new BlockPlaceEvent(() -> placed));
        assertTrue(forced(world.getChunkAt(-1, 2)));

        server.getPluginManager().disablePlugin(plugin);
        // Disabling must cancel the cleanup timer.
        assertTrue(server.getScheduler().getPendingTasks().isEmpty());
    }
}
