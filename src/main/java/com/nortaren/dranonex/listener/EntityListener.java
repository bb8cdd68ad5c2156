package com.nortaren.dranonex.listener;

import dranonex.chunk.ChunkForcer;
import dranonex.chunk.CleanerConfig;

import com.nortaren.dranonex.DranoNexPlugin;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Listens for entity-related events and triggers chunk forcing.
 * 监听实体相关事件并触发区块标记。
 *
 * <p><b>Events handled:</b> 处理的事件：</p>
 * <ul>
 *   <li>{@link EntityDamageByEntityEvent} - Player attacks entity 玩家攻击实体</li>
 * </ul>
 */
public class EntityListener implements Listener {

    private final DranoNexPlugin plugin;
    private final ChunkForcer chunkForcer;
    private final CleanerConfig config;

    /**
     * Creates a new EntityListener.
     * 创建新的实体监听器。
     *
     * @param plugin the plugin instance | 插件实例
     * @param chunkForcer the chunk forcer | 区块强制保存标记器
     * @param config the configuration | 配置
     */
    public EntityListener(DranoNexPlugin plugin, ChunkForcer chunkForcer, CleanerConfig config) {
        this.plugin = plugin;
        this.chunkForcer = chunkForcer;
        this.config = config;
    }

    /**
     * Handles entity damage by entity events.
     * 处理实体伤害事件。
     *
     * @param event the entity damage event | 实体伤害事件
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // 检查是否启用此事件
        if (!config.entityDamageEnabled) return;

        // 只处理玩家攻击的情况
        Player damager = null;
        // Direct hits by a player and projectiles shot by a player both count. Mobs and
        // projectiles from non-player shooters are ignored.
        if (event.getDamager() instanceof Player) {
            damager = (Player) event.getDamager();
        } else if (event.getDamager() instanceof Projectile) {
            Projectile proj = (Projectile) event.getDamager();
            if (proj.getShooter() instanceof Player) {
                damager = (Player) proj.getShooter();
            }
        }
        // If no player is behind the damage, no chunk is forced.
        if (damager == null) return;

        // 检查世界是否启用
        if (!config.isWorldEnabled(event.getEntity().getWorld())) return;

        // The chunk comes from the damaged entity, not the attacker, so an arrow fired from far
        // away forces the target's chunk.
        Location loc = event.getEntity().getLocation();
        // 使用配置化的范围
        if (config.entityDamageRange > 0) {
            // A range of zero or less marks only the target's own chunk.
            chunkForcer.forceAround(loc, config.entityDamageRange);
        } else {
            chunkForcer.markForced(loc.getChunk());
        }
    }
}
