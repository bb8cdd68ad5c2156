package com.nortaren.dranonex;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Does the server's part: a stand-in server with the world "world", and the plug-in loaded by its plugin.yml. */
abstract class ServerTestBase {
    @TempDir
    File folder;
    Server server;
    World world;
    DranoNexPlugin plugin;

    @BeforeEach
    void startServer() {
        server = new Server(folder);
        world = server.createWorld("world", World.Environment.NORMAL);
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    /** Writes config.yml to the data folder unless it is null, then loads and enables the plug-in. */
    void enable(String config) throws Exception {
        if (config != null) {
            File file = new File(folder, "plugins/DranoNex/config.yml");
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), config);
        }
        File classes = new File(DranoNexPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        plugin = (DranoNexPlugin) server.getPluginManager().loadPlugin(classes);
        server.getPluginManager().enablePlugin(plugin);
    }

    /** A log handler that passes each record's message to action, on the thread that logs it. */
    static Handler onLog(Consumer<String> action) {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                action.accept(String.valueOf(record.getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    /** force_save is 1 and force_save_time is set. */
    boolean forced(Chunk chunk) {
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        Byte flag = data.get(new NamespacedKey(plugin, "force_save"), PersistentDataType.BYTE);
        return flag != null && flag == 1 && data.get(new NamespacedKey(plugin, "force_save_time"), PersistentDataType.LONG) != null;
    }
}
