package com.nortaren.dranonex.listener;

import dranonex.chunk.ChunkForcer;
import dranonex.chunk.CleanerConfig;

import com.nortaren.dranonex.DranoNexPlugin;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;

/**
 * Listens for item-related events and triggers chunk forcing.
 * 监听物品相关事件并触发区块标记。
 *
 * <p><b>Events handled:</b> 处理的事件：</p>
 * <ul>
 *   <li>{@link EntityPickupItemEvent} - Player picks up item 玩家拾取物品</li>
 *   <li>{@link PlayerDropItemEvent} - Player drops item 玩家丢弃物品</li>
 * </ul>
 */
public class ItemListener implements Listener {

    private final DranoNexPlugin plugin;
    private final ChunkForcer chunkForcer;
    private final CleanerConfig config;

    /**
     * Creates a new ItemListener.
     * 创建新的物品监听器。
     *
     * @param plugin the plugin instance | 插件实例
     * @param chunkForcer the chunk forcer | 区块强制保存标记器
     * @param config the configuration | 配置
     */
    public ItemListener(DranoNexPlugin plugin, ChunkForcer chunkForcer, CleanerConfig config) {
        this.plugin = plugin;
        this.chunkForcer = chunkForcer;
        this.config = config;
    }

    /**
     * Handles item pickup events.
     * 处理物品拾取事件。
     *
     * @param event the entity pickup item event | 实体拾取物品事件
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent event) {
        // 检查是否启用此事件
        if (!config.itemPickupEnabled) return;

        // Only player pickups count; mobs and other entities picking up items are ignored.
        if (!(event.getEntity() instanceof Player)) return;

        // 检查世界是否启用
        if (!config.isWorldEnabled(event.getItem().getWorld())) return;

        // The item's location is used, not the player's, so the forced chunk is the one holding
        // the picked-up item.
        Location loc = event.getItem().getLocation();
        // 使用配置化的范围
        if (config.itemPickupRange > 0) {
            // A range of zero or less marks only the item's own chunk.
            chunkForcer.forceAround(loc, config.itemPickupRange);
        } else {
            chunkForcer.markForced(loc.getChunk());
        }
    }

    /**
     * Handles item drop events.
     * 处理物品丢弃事件。
     *
     * @param event the player drop item event | 玩家丢弃物品事件
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDrop(PlayerDropItemEvent event) {
        // 检查是否启用此事件
        if (!config.itemDropEnabled) return;

        // 检查世界是否启用
        if (!config.isWorldEnabled(event.getPlayer().getWorld())) return;

        // The world check uses the player's world, while the chunk comes from the newly dropped
        // item entity.
        Location loc = event.getItemDrop().getLocation();
        // 使用配置化的范围
        if (config.itemDropRange > 0) {
            // A range of zero or less marks only the chunk holding the dropped item.
            chunkForcer.forceAround(loc, config.itemDropRange);
        } else {
            chunkForcer.markForced(loc.getChunk());
        }
    }
}
