// Stand-in for the Paper/Bukkit server API: a small host holding worlds, plug-ins and the scheduler.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File worldContainer;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();

    /** Worlds live in sub-folders of worldContainer, plug-ins in its plugins/ folder. */
    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
        Bukkit.server = this;
    }

    public World createWorld(String name, World.Environment environment) {
        World world = new World(this, name, new File(worldContainer, name), environment);
        worlds.add(world);
        return world;
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Disables every plug-in, then lets the tasks already started finish before the threads end. */
    public void shutdown() {
        pluginManager.disablePlugins();
        scheduler.shutdown();
    }
}
