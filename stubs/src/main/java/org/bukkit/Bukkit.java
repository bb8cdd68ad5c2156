// Stand-in for the Paper/Bukkit server API: the static facade over the running stand-in Server.
package org.bukkit;

import java.util.List;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }
}
