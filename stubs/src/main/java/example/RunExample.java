// The example: the stand-in server's part in one run of the built plug-in jar (a host, not a Minecraft server).
package example;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class RunExample {
    private RunExample() {
    }

    /** args[0]: the plug-in jar, target/DranoNex-1.0.0.jar by default. */
    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "target/DranoNex-1.0.0.jar");
        Server server = new Server(Files.createTempDirectory("dranonex-example").toFile());
        World world = server.createWorld("world", World.Environment.NORMAL);
        JavaPlugin plugin = server.getPluginManager().loadPlugin(jar);
        server.getPluginManager().enablePlugin(plugin);

        Location placed = new Location(world, 8, 64, 8);
        // Unlike Bukkit's BlockPlaceEvent, which also takes the player, item and hand, this stub's
        // takes only the block, given here as a lambda.
        server.getPluginManager().callEvent(new BlockPlaceEvent(() -> placed));
        Chunk lived = world.getChunkAt(5, 0);
        lived.setInhabitedTime(6000);
        Chunk untouched = world.getChunkAt(10, 0);

        for (Chunk chunk : new Chunk[] {placed.getChunk(), lived, untouched}) {
            world.unloadChunk(chunk);
            System.out.printf("chunk [%d, %d]: %s%n", chunk.getX(), chunk.getZ(),
                world.isChunkGenerated(chunk.getX(), chunk.getZ()) ? "saved" : "discarded");
        }
        server.shutdown();
    }
}
