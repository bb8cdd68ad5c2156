package com.nortaren.dranonex.listener;

import dranonex.chunk.ChunkForcer;
import dranonex.chunk.CleanerConfig;

import com.nortaren.dranonex.DranoNexPlugin;

import org.bukkit.Location;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Listens for inventory-related events and triggers chunk forcing.
 * 监听物品栏相关事件并触发区块标记。
 *
 * <p><b>Events handled:</b> 处理的事件：</p>
 * <ul>
 *   <li>{@link InventoryOpenEvent} - Player opens a container 玩家打开容器</li>
 * </ul>
 */
public class InventoryListener implements Listener {

    private final DranoNexPlugin plugin;
    private final ChunkForcer chunkForcer;
    private final CleanerConfig config;

    /**
     * Creates a new InventoryListener.
     * 创建新的物品栏监听器。
     *
     * @param plugin the plugin instance | 插件实例
     * @param chunkForcer the chunk forcer | 区块强制保存标记器
     * @param config the configuration | 配置
     */
    public InventoryListener(DranoNexPlugin plugin, ChunkForcer chunkForcer, CleanerConfig config) {
        this.plugin = plugin;
        this.chunkForcer = chunkForcer;
        this.config = config;
    }

    /**
     * Handles inventory open events.
     * 处理物品栏打开事件。
     *
     * @param event the inventory open event | 物品栏打开事件
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // 检查是否启用此事件
        if (!config.containerOpenEnabled) return;

        // 只处理玩家打开物品栏
        if (!(event.getPlayer() instanceof Player)) return;
        // This runs only for opens that were not cancelled.
        InventoryHolder holder = event.getInventory().getHolder();
        // Only block containers count; inventories held by entities, by players or by nothing are
        // ignored. A large chest is held by a DoubleChest, which is no Container, so its left half
        // stands for it.
        if (holder instanceof DoubleChest) holder = ((DoubleChest) holder).getLeftSide();
        if (!(holder instanceof Container)) return;
        Location loc = ((Container) holder).getLocation();
        // This guards the world check below, which needs a location that has a world.
        if (loc == null || loc.getWorld() == null) return;

        // 检查世界是否启用
        if (!config.isWorldEnabled(loc.getWorld())) return;

        // 使用配置化的范围
        if (config.containerOpenRange > 0) {
            // A positive range forces the chunks around the container; zero or less marks only its
            // own chunk.
            chunkForcer.forceAround(loc, config.containerOpenRange);
        } else {
            chunkForcer.markForced(loc.getChunk());
        }
    }
}
