/*
 * Loads the plugin settings from the config file into public fields that ChunkCleaner and
 * ChunkForcer read directly. reload re-reads the file from disk and sets every field, falling back
 * to fixed defaults when a key or a whole section is missing. The constructor calls it, so the
 * fields are filled as soon as the object exists. isWorldEnabled applies the worlds section: a
 * disabled list that always wins and an enabled list that, when non-empty, admits only the worlds
 * it names.
 */
package dranonex.chunk;

import com.nortaren.dranonex.DranoNexPlugin;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** 区块清理器配置管理 */
public class CleanerConfig {
    private final DranoNexPlugin plugin;

    // 运行时设置
    public boolean enabled;
    /**
     * Compared against each chunk's stored InhabitedTime in ticks; the default 1200 is one minute
     * at 20 ticks per second.
     */
    public long minInhabitedTime;
    public boolean debug;
    /**
     * Read by ChunkCleaner.start when it schedules its task, so a reload alone does not change the
     * period of a task already running.
     */
    public int intervalMinutes;
    public boolean runOnStartup;

    // 触发器设置
    public boolean blockPlaceEnabled;
    public boolean blockBreakEnabled;
    public boolean entityDamageEnabled;
    public boolean itemPickupEnabled;
    public boolean itemDropEnabled;
    public boolean containerOpenEnabled;

    // 触发器范围
    public int blockPlaceRange;
    public int blockBreakRange;
    public int entityDamageRange;
    public int itemPickupRange;
    public int itemDropRange;
    public int containerOpenRange;

    // 世界过滤
    private Set<String> enabledWorlds;
    private Set<String> disabledWorlds;

    public CleanerConfig(DranoNexPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    // 重载配置
    public final void reload() {
        // reloadConfig re-reads the file from disk first, so getConfig then returns the current
        // contents rather than the cached copy.
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();

        // 基础设置
        this.enabled = cfg.getBoolean("enabled", true);
        this.minInhabitedTime = cfg.getLong("min-inhabited-time", 1200L);
        this.debug = cfg.getBoolean("debug", false);

        // 清理设置
        ConfigurationSection cleanupSection = cfg.getConfigurationSection("cleanup");
        // Without a cleanup section both values take the same defaults as a section that lacks
        // those keys.
        if (cleanupSection != null) {
            this.intervalMinutes = cleanupSection.getInt("interval-minutes", 30);
            this.runOnStartup = cleanupSection.getBoolean("run-on-startup", false);
        } else {
            this.intervalMinutes = 30;
            this.runOnStartup = false;
        }

        // Each trigger subsection gives an enabled flag defaulting to true and a range defaulting
        // to 0; a missing subsection, or a missing triggers section, yields those same values.
        ConfigurationSection triggersSection = cfg.getConfigurationSection("triggers");
        if (triggersSection != null) {
            ConfigurationSection placeSection = triggersSection.getConfigurationSection("block-place");
            if (placeSection != null) {
                this.blockPlaceEnabled = placeSection.getBoolean("enabled", true);
                this.blockPlaceRange = placeSection.getInt("range", 0);
            } else {
                this.blockPlaceEnabled = true;
                this.blockPlaceRange = 0;
            }

            ConfigurationSection breakSection = triggersSection.getConfigurationSection("block-break");
            if (breakSection != null) {
                this.blockBreakEnabled = breakSection.getBoolean("enabled", true);
                this.blockBreakRange = breakSection.getInt("range", 0);
            } else {
                this.blockBreakEnabled = true;
                this.blockBreakRange = 0;
            }

            ConfigurationSection entitySection = triggersSection.getConfigurationSection("entity-damage");
            if (entitySection != null) {
                this.entityDamageEnabled = entitySection.getBoolean("enabled", true);
                this.entityDamageRange = entitySection.getInt("range", 0);
            } else {
                this.entityDamageEnabled = true;
                this.entityDamageRange = 0;
            }

            ConfigurationSection pickupSection = triggersSection.getConfigurationSection("item-pickup");
            if (pickupSection != null) {
                this.itemPickupEnabled = pickupSection.getBoolean("enabled", true);
                this.itemPickupRange = pickupSection.getInt("range", 0);
            } else {
                this.itemPickupEnabled = true;
                this.itemPickupRange = 0;
            }

            ConfigurationSection dropSection = triggersSection.getConfigurationSection("item-drop");
            if (dropSection != null) {
                this.itemDropEnabled = dropSection.getBoolean("enabled", true);
                this.itemDropRange = dropSection.getInt("range", 0);
            } else {
                this.itemDropEnabled = true;
                this.itemDropRange = 0;
            }

            ConfigurationSection containerSection = triggersSection.getConfigurationSection("container-open");
            if (containerSection != null) {
                this.containerOpenEnabled = containerSection.getBoolean("enabled", true);
                this.containerOpenRange = containerSection.getInt("range", 0);
            } else {
                this.containerOpenEnabled = true;
                this.containerOpenRange = 0;
            }
        } else {
            // 设置默认值
            this.blockPlaceEnabled = true;
            this.blockBreakEnabled = true;
            this.entityDamageEnabled = true;
            this.itemPickupEnabled = true;
            this.itemDropEnabled = true;
            this.containerOpenEnabled = true;
            this.blockPlaceRange = 0;
            this.blockBreakRange = 0;
            this.entityDamageRange = 0;
            this.itemPickupRange = 0;
            this.itemDropRange = 0;
            this.containerOpenRange = 0;
        }

        ConfigurationSection worldsSection = cfg.getConfigurationSection("worlds");
        if (worldsSection != null) {
            // getStringList gives an empty list for an absent key, which leaves that filter off.
            this.enabledWorlds = new HashSet<>(worldsSection.getStringList("enabled"));
            this.disabledWorlds = new HashSet<>(worldsSection.getStringList("disabled"));
        } else {
            this.enabledWorlds = new HashSet<>();
            this.disabledWorlds = new HashSet<>();
        }
    }

    // 判断是否启用世界
    public final boolean isWorldEnabled(World world) {
        String worldName = world.getName();

        // A name in both lists is excluded, because the disabled check comes first.
        if (!disabledWorlds.isEmpty() && disabledWorlds.contains(worldName)) {
            return false;
        }

        // A non-empty enabled list works as a whitelist: with enabled holding only world and
        // disabled empty, world_nether is off; with both lists empty, every world is on.
        if (!enabledWorlds.isEmpty()) {
            return enabledWorlds.contains(worldName);
        }

        return true;
    }
}
