package com.nortaren.dranonex.listener;

import dranonex.chunk.ChunkForcer;
import dranonex.chunk.CleanerConfig;

import com.nortaren.dranonex.DranoNexPlugin;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Listens for block-related events and triggers chunk forcing.
 * 监听方块相关事件并触发区块标记。
 *
 * <p><b>Events handled:</b> 处理的事件：</p>
 * <ul>
 *   <li>{@link BlockPlaceEvent} - Player places a block 玩家放置方块</li>
 *   <li>{@link BlockBreakEvent} - Player breaks a block 玩家破坏方块</li>
 * </ul>
 */
public class BlockListener implements Listener {

    private final DranoNexPlugin plugin;
    private final ChunkForcer chunkForcer;
    private final CleanerConfig config;

    /**
     * Creates a new BlockListener.
     * 创建新的方块监听器。
     *
     * @param plugin the plugin instance | 插件实例
     * @param chunkForcer the chunk forcer | 区块强制保存标记器
     * @param config the configuration | 配置
     */
    public BlockListener(DranoNexPlugin plugin, ChunkForcer chunkForcer, CleanerConfig config) {
        this.plugin = plugin;
        this.chunkForcer = chunkForcer;
        this.config = config;
    }

    /**
     * Handles block placement events.
     * 处理方块放置事件。
     *
     * @param event the block place event | 方块放置事件
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // 检查是否启用此事件
        if (!config.blockPlaceEnabled) return;

        // 检查世界是否启用
        if (!config.isWorldEnabled(event.getBlock().getWorld())) return;

        // MONITOR with ignoreCancelled means this runs only once the placement is final and not
        // cancelled, so cancelled placements never force chunks.
        Location loc = event.getBlock().getLocation();
        // 使用配置化的范围
        if (config.blockPlaceRange > 0) {
            // A positive range forces the chunks around the block; zero or a negative value falls
            // through to marking only the block's own chunk.
            chunkForcer.forceAround(loc, config.blockPlaceRange);
        } else {
            chunkForcer.markForced(loc.getChunk());
        }
    }

    /**
     * Handles block breaking events.
     * 处理方块破坏事件。
     *
     * @param event the block break event | 方块破坏事件
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // 检查是否启用此事件
        if (!config.blockBreakEnabled) return;

        // 检查世界是否启用
        if (!config.isWorldEnabled(event.getBlock().getWorld())) return;

        // This runs only for breaks that were not cancelled, after every other handler has acted
        // on the event.
        Location loc = event.getBlock().getLocation();
        // 使用配置化的范围
        if (config.blockBreakRange > 0) {
            // This follows the same rule as placement: a range of zero or less marks only the
            // chunk of the broken block.
            chunkForcer.forceAround(loc, config.blockBreakRange);
        } else {
            chunkForcer.markForced(loc.getChunk());
        }
    }
}
