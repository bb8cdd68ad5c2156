/*
 * Reaches into the server's internal chunk objects by reflection so a loaded chunk's unsaved flag
 * can be cleared. init runs once and resolves the CraftChunk getHandle method, preferring the
 * overload that takes ChunkStatus.FULL, and the unsaved field of ChunkAccess. It also logs
 * internal class details for diagnosis. available becomes true only when that field is found.
 * markClean calls ensureInitialized, obtains the internal chunk through getNmsChunk and sets the
 * field to false, returning false when any piece is missing or a call fails.
 */
package dranonex.chunk;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Chunk;

public final class NmsChunkController {
    private static final Logger log = Logger.getLogger("DranoNex");

    private static Method getHandleMethod;        // CraftChunk#getHandle
    private static Class<?> chunkStatusClass;     // ChunkStatus 类
    /**
     * Non-null only while the ChunkStatus overload of getHandle is in use; getNmsChunk picks the
     * overload by this value.
     */
    private static Object fullStatus;             // ChunkStatus.FULL
    private static Field unsavedField;

    /**
     * Set before any lookup, so a failed init is not retried and later calls keep seeing available
     * as false.
     */
    private static boolean initialized = false;
    private static boolean available = false;
    private static boolean moonriseDetected = false;

    public static void init() {
        if (initialized) return;
        initialized = true;

        try {
            Class<?> craftChunkClazz = Class.forName("org.bukkit.craftbukkit.CraftChunk");

            // 解析 ChunkStatus.FULL
            try {
                // Two package paths are tried for ChunkStatus; if neither resolves, only the
                // no-argument getHandle is looked up.
                chunkStatusClass = Class.forName("net.minecraft.world.level.chunk.status.ChunkStatus");
                fullStatus = chunkStatusClass.getField("FULL").get(null);
                log.info("[NMS] Found ChunkStatus.FULL");
            } catch (Exception e) {
                // 尝试另一包路径
                try {
                    chunkStatusClass = Class.forName("net.minecraft.world.level.chunk.ChunkStatus");
                    fullStatus = chunkStatusClass.getField("FULL").get(null);
                } catch (Exception ignored) {

                }
            }

            // CraftChunk#getHandle(ChunkStatus) 或 getHandle()
            if (chunkStatusClass != null && fullStatus != null) {
                try {
                    getHandleMethod = craftChunkClazz.getMethod("getHandle", chunkStatusClass);
                } catch (NoSuchMethodException ignored) {

                }
            }
            if (getHandleMethod == null) {
                try {
                    getHandleMethod = craftChunkClazz.getMethod("getHandle");
                    // Cleared so getNmsChunk calls the no-argument form even if FULL was resolved.
                    fullStatus = null; // 走无参重载
                } catch (NoSuchMethodException ignored) { }
            }
            // Without getHandle, init returns here and available stays false.
            if (getHandleMethod == null) {
                log.warning("[NMS] Could not find getHandle method");
                return;
            }

            // 尝试传统 'unsaved' 字段
            try {
                Class<?> chunkAccessClazz = Class.forName("net.minecraft.world.level.chunk.ChunkAccess");
                unsavedField = chunkAccessClazz.getDeclaredField("unsaved");
                // setAccessible lets a non-public field be written; if the class or field is
                // absent, only an info line is logged.
                unsavedField.setAccessible(true);
                log.info("[NMS] Found traditional unsaved field");
            } catch (Exception e) {
                log.info("[NMS] Traditional unsaved field not found");
            }

            // 探测 Moonrise，仅输出其结构信息
            try {
                // This probe and the LevelChunk scan below only log member names and set
                // moonriseDetected; they do not change available.
                Class<?> moonriseClass = Class.forName("ca.spottedleaf.moonrise.patches.chunk_system.scheduling.NewChunkHolder");
                log.info("[NMS] Found Moonrise NewChunkHolder class");

                // 输出全部字段
                for (Field field : moonriseClass.getDeclaredFields()) {
                    log.info("[NMS] NewChunkHolder field: " + field.getName() + " : " + field.getType().getSimpleName());
                }

                // 输出名称含 save 的方法
                for (Method method : moonriseClass.getDeclaredMethods()) {
                    if (method.getName().toLowerCase().contains("save")) {
                        log.info("[NMS] NewChunkHolder method: " + method.getName() +
                            " params: " + method.getParameterCount());
                    }
                }

                moonriseDetected = true;
            } catch (ClassNotFoundException e) {
                log.info("[NMS] Moonrise not detected, using standard approach");
            }

            // 输出 LevelChunk 的 long 类型字段
            try {
                Class<?> levelChunk = Class.forName("net.minecraft.world.level.chunk.LevelChunk");
                for (Field field : levelChunk.getDeclaredFields()) {
                    if (field.getType() == long.class) {
                        log.info("[NMS] LevelChunk long field: " + field.getName());
                    }
                }
            } catch (Exception ignored) {

            }

            // Depends only on unsavedField, since a missing getHandle has already returned above.
            available = (unsavedField != null);

            if (available) {
                log.info("[NMS] NMS chunk handler initialized (unsaved field approach)");
            } else {
                log.warning("[NMS] Could not find method to control chunk saving");
            }

        } catch (Exception e) {
            log.log(Level.WARNING, "[NMS] Failed to initialize NMS handler", e);
        }
    }

    /** 延迟初始化检查，确保handler已初始化 */
    private static boolean ensureInitialized() {
        // Lets markClean work without an explicit init call.
        if (!initialized) init();
        return available;
    }

    /** 通过修改NMS对象的标记清除区块的脏标记 */
    public static boolean markClean(Chunk chunk) {
        if (!ensureInitialized()) return false;

        try {
            Object nms = getNmsChunk(chunk);
            if (nms == null) return false;

            if (unsavedField == null) return false;

            // Field.set unboxes Boolean.FALSE when the field is a primitive boolean.
            unsavedField.set(nms, Boolean.FALSE);
            return true;
        } catch (Exception e) {
            log.log(Level.WARNING, "[NMS] Failed to mark chunk as not dirty", e);
            return false;
        }
    }

    /** 获取NMS chunk对象，根据需要尝试不同的方法 */
    private static Object getNmsChunk(Chunk bukkitChunk) {
        try {
            if (getHandleMethod == null) return null;

            if (fullStatus != null) {
                // CraftChunk#getHandle(ChunkStatus)
                return getHandleMethod.invoke(bukkitChunk, fullStatus);
            } else {
                // CraftChunk#getHandle()
                return getHandleMethod.invoke(bukkitChunk);
            }
        } catch (Exception e) {
            // The failure is logged and null returned, which markClean reports as false.
            log.log(Level.WARNING, "[NMS] Failed to get NMS chunk", e);
            return null;
        }
    }
}
