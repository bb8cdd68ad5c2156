/*
 * Starts the plug-in. It writes the default config if none exists, then builds one CleanerConfig
 * that a ChunkForcer and a ChunkCleaner share, and initialises NmsChunkController. It registers
 * five listeners, which all hold the same forcer, and starts the cleaner. An optional first
 * cleanup runs off the main thread, and onDisable stops the cleaner.
 */
package com.nortaren.dranonex;

import com.nortaren.dranonex.listener.BlockListener;
import com.nortaren.dranonex.listener.ChunkUnloadListener;
import com.nortaren.dranonex.listener.EntityListener;
import com.nortaren.dranonex.listener.InventoryListener;
import com.nortaren.dranonex.listener.ItemListener;

import dranonex.chunk.ChunkCleaner;
import dranonex.chunk.ChunkForcer;
import dranonex.chunk.CleanerConfig;
import dranonex.chunk.NmsChunkController;
import dranonex.chunk.TaskScheduler;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: reads the configuration, registers the listeners and starts the cleaner.
 * 插件入口：读取配置，注册监听器并启动清理器。
 */
public class DranoNexPlugin extends JavaPlugin {

    /**
     * Public so that other code, such as the tests, can reload the config or read the forcer's
     * keys and counters.
     */
    public CleanerConfig config;
    public ChunkForcer chunkForcer;
    private ChunkCleaner chunkCleaner;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        config = new CleanerConfig(this);
        chunkForcer = new ChunkForcer(this, config);
        chunkCleaner = new ChunkCleaner(this, config);
        NmsChunkController.init();

        // 注册监听器
        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new ChunkUnloadListener(this, chunkForcer), this);
        pluginManager.registerEvents(new BlockListener(this, chunkForcer, config), this);
        pluginManager.registerEvents(new EntityListener(this, chunkForcer, config), this);
        pluginManager.registerEvents(new ItemListener(this, chunkForcer, config), this);
        pluginManager.registerEvents(new InventoryListener(this, chunkForcer, config), this);

        chunkCleaner.start();
        // runCleanup waits on the main thread for the loaded chunks, so it must not run on it.
        if (config.runOnStartup) {
            TaskScheduler.runAsync(this, chunkCleaner::runCleanup);
        }
    }

    @Override
    public void onDisable() {
        // chunkCleaner is still null if onEnable threw before creating it, and this check avoids a
        // NullPointerException during disable.
        if (chunkCleaner != null) {
            chunkCleaner.stop();
        }
    }
}
