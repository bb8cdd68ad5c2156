package com.nortaren.dranonex.listener;

import dranonex.chunk.ChunkForcer;
import dranonex.chunk.NmsChunkController;

import com.nortaren.dranonex.DranoNexPlugin;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listens for chunk unload events and decides whether to save or discard the chunk.
 * 监听区块卸载事件并决定是保存还是丢弃区块。
 *
 * <p><b>Core logic:</b> 核心逻辑：</p>
 * <ol>
 *   <li>If chunk is marked as forced (= 1) → clear the marker and Save</li>
 *   <li>如果区块被标记为强制 (= 1) → 清除标记并保存</li>
 *   <li>If InhabitedTime >= threshold → Save (player has modified it)</li>
 *   <li>如果附带时间 >= 阈值 → 保存（玩家修改过）</li>
 *   <li>Otherwise → Discard (setSaveChunk(false) + NMS markClean)</li>
 *   <li>否则 → 丢弃（setSaveChunk(false) + NMS markClean）</li>
 * </ol>
 */
public class ChunkUnloadListener implements Listener {

    private final DranoNexPlugin plugin;
    private final ChunkForcer chunkForcer;

    /**
     * Creates a new ChunkUnloadListener.
     * 创建新的区块卸载监听器。
     *
     * @param plugin the plugin instance | 插件实例
     * @param chunkForcer the chunk forcer | 区块强制保存标记器
     */
    public ChunkUnloadListener(DranoNexPlugin plugin, ChunkForcer chunkForcer) {
        this.plugin = plugin;
        this.chunkForcer = chunkForcer;
    }

    /**
     * Handles chunk unload events.
     * Uses HIGHEST priority to ensure it runs late in the event chain,
     * giving other plugins a chance to modify the save decision.
     * 处理区块卸载事件。
     * 使用最高优先级确保在事件链中较晚执行，给其他插件修改保存决策的机会。
     *
     * @param event the chunk unload event | 区块卸载事件
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // 尊重其他插件的取消决定 - 如果其他插件已经设置 setSaveChunk(false)，则跳过
        if (!event.isSaveChunk()) {
            // Returning before the counter means chunks that another plugin already chose not to
            // save are never counted as checked.
            return; // 其他插件已决定不保存
        }

        Chunk chunk = event.getChunk();

        // 判定区块是否需要保存
        boolean shouldSave;
        // This counts every unload that reaches the decision, including chunks in worlds where the
        // plugin is not enabled.
        chunkForcer.checkedChunks.incrementAndGet();
        if (chunkForcer.settings.enabled && chunkForcer.settings.isWorldEnabled(chunk.getWorld())) {
            // Only a byte value of exactly 1 counts as forced; any other value falls through to
            // the inhabited-time check.
            Byte forced = chunk.getPersistentDataContainer().get(chunkForcer.keys.forceSaveKey, PersistentDataType.BYTE);
            if (forced != null && forced.byteValue() == 1) {
                // 已被强制标记：清除标记后保存
                PersistentDataContainer container = chunk.getPersistentDataContainer();
                // Both keys are removed before the save, so a forced chunk is kept only once. On
                // its next unload it must be forced again or pass the threshold.
                container.remove(chunkForcer.keys.forceSaveKey);
                container.remove(chunkForcer.keys.forceSaveTimeKey);
                shouldSave = true;
            } else if (chunk.getInhabitedTime() >= chunkForcer.settings.minInhabitedTime) {
                shouldSave = true;
            } else {
                chunkForcer.skippedChunks.incrementAndGet();
                shouldSave = false;
            }
        } else {
            // With the plugin disabled or the world not enabled, the chunk is always saved.
            shouldSave = true;
        }

        // The markClean result only appears in debug output; a failed markClean does not undo
        // setSaveChunk(false).
        if (!shouldSave) {
            // 标记为不保存，并通过 NMS 标记区块为已保存状态
            event.setSaveChunk(false);

            // 标记 NMS 区块为已保存
            boolean markCleanSuccess = NmsChunkController.markClean(chunk);

            if (plugin.config.debug) {
                plugin.getLogger().info(String.format(
                    "[Debug] Skipped saving chunk [%d, %d] in %s (inhabited: %d ticks, NMS: %s)",
                    chunk.getX(), chunk.getZ(),
                    chunk.getWorld().getName(),
                    chunk.getInhabitedTime(),
                    markCleanSuccess ? "success" : "failed"
                ));
            }
        }
    }
}
