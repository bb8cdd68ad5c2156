/*
 * Holds the two plugin-scoped keys under which ChunkForcer stores the force-save flag and its
 * timestamp.
 */
package dranonex.chunk;

import com.nortaren.dranonex.DranoNexPlugin;

import org.bukkit.NamespacedKey;

/** 区块PersistentDataContainer键 */
public final class ChunkKeys {
    public final NamespacedKey forceSaveKey;
    public final NamespacedKey forceSaveTimeKey;

    public ChunkKeys(DranoNexPlugin plugin) {
        this.forceSaveKey = new NamespacedKey(plugin, "force_save");
        this.forceSaveTimeKey = new NamespacedKey(plugin, "force_save_time");
    }
}
