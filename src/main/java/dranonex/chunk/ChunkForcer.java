/*
 * Tags chunks with a persistent force-save flag and the time it was set, stored in each chunk's
 * persistent data container under the keys from ChunkKeys; forceAround applies this to a square of
 * chunks around a location.
 */
package dranonex.chunk;

import com.nortaren.dranonex.DranoNexPlugin;

import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** 区块强制保存标记器 */
public class ChunkForcer {
    private final DranoNexPlugin plugin;
    public final CleanerConfig settings;
    public final ChunkKeys keys;
    
    // 统计信息
    public final AtomicLong forcedCount = new AtomicLong(0);
    public final AtomicLong failedCount = new AtomicLong(0);
    public final AtomicLong checkedChunks = new AtomicLong(0);
    public final AtomicLong skippedChunks = new AtomicLong(0);

    public ChunkForcer(DranoNexPlugin plugin, CleanerConfig settings) {
        this.plugin = plugin;
        this.settings = settings;
        this.keys = new ChunkKeys(plugin);
    }

    // 标记区块为强制保存
    public final void markForced(Chunk chunk) {
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        data.set(keys.forceSaveKey, PersistentDataType.BYTE, (byte) 1);
        // Stores wall-clock milliseconds and overwrites any earlier mark on the chunk.
        data.set(keys.forceSaveTimeKey, PersistentDataType.LONG, System.currentTimeMillis());
    }

    // 强制标记位置周围区块
    public final void forceAround(Location center, int radius) {
        if (center == null || center.getWorld() == null) {
            return;
        }

        World world = center.getWorld();
        // Shifting right by 4 floors block coordinates to chunk coordinates, so block -1 lands in
        // chunk -1 and block 17 in chunk 1.
        int cx = center.getBlockX() >> 4;
        int cz = center.getBlockZ() >> 4;
        // Covers a square 2 * radius + 1 chunks wide: radius 1 marks 9 chunks, radius 0 only the
        // centre chunk, and a negative radius none.
        for (int dx = -radius; dx <= radius; ++dx) {
            for (int dz = -radius; dz <= radius; ++dz) {
                markForced(world.getChunkAt(cx + dx, cz + dz));
            }
        }
    }
}
