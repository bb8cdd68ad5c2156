/*
 * Shrinks world region files by dropping chunks whose stored InhabitedTime is below a configured
 * minimum, run on a repeating task set up by start. runCleanup walks each enabled world's region
 * folder and passes every .mca file to processRegionFile. That method reads the 8 KiB header and
 * each chunk, gets InhabitedTime through decompressAndRead, readInhabitedTime and skipTag, then
 * deletes the file or rewrites it via a temporary file. Regions holding a loaded chunk are
 * skipped, and the loaded set is fetched again before a file is deleted or replaced. The public
 * counters sum results across runs.
 */
package dranonex.chunk;

import com.nortaren.dranonex.DranoNexPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;

/** 区块清理器 - 使用重写.mca文件的方式移除未加载的区块 */
public final class ChunkCleaner {

    private final DranoNexPlugin plugin;
    private final CleanerConfig settings;
    /**
     * Held true for the length of a runCleanup call; the finally block clears it even when the run
     * throws.
     */
    public final AtomicBoolean cleaning = new AtomicBoolean(false);
    /**
     * Cumulative across runs; each run adds its sums only after every world is processed, so a run
     * that throws adds nothing.
     */
    public final AtomicInteger removedCount = new AtomicInteger(0);
    public final AtomicInteger scannedCount = new AtomicInteger(0);
    public final AtomicLong savedBytes = new AtomicLong(0);
    /**
     * Null means not started, which lets start ignore a second call and stop ignore a call with
     * nothing running.
     */
    private TaskScheduler.ScheduledTask task = null;

    public ChunkCleaner(DranoNexPlugin plugin, CleanerConfig settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    // 启动区块清理器
    public final void start() {
        if (task != null) {
            // 如果已经启动，则直接返回
            return;
        }

        // Twenty ticks per second, so 30 minutes gives 30 * 60 * 20 = 36000 ticks; the same value
        // serves as first delay and period, so the first run comes one full interval after start.
        long intervalTicks = settings.intervalMinutes * 60 * 20L;

        task = TaskScheduler.runTimer(plugin, this::runCleanup, intervalTicks, intervalTicks);

        plugin.getLogger().info("Chunk cleaner started - running every " + settings.intervalMinutes + " minutes");
    }

    // 停止区块清理器
    public final void stop() {
        // Clearing the handle lets a later start schedule a new task.
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    // 清理临时区块
    public final void runCleanup() {
        // getAndSet tests and claims the flag in one step, so two overlapping calls cannot both
        // get past here.
        if (cleaning.getAndSet(true)) {
            plugin.getLogger().info("Cleanup already in progress, skipping...");
            return;
        }

        try {
            plugin.getLogger().info("Starting chunk cleanup (rewrite mode)...");

            int totalRemoved = 0;
            int totalScanned = 0;
            long totalSaved = 0;

            for (World world : Bukkit.getWorlds()) {
                if (!settings.isWorldEnabled(world)) {
                    continue;
                }

                // 按维度确定region目录
                File regionFolder = switch (world.getEnvironment()) {
                    // Nether and End regions sit in DIM-1 and DIM1 subfolders of the world folder;
                    // every other environment uses region directly.
                    case NETHER -> new File(world.getWorldFolder(), "DIM-1/region");
                    case THE_END -> new File(world.getWorldFolder(), "DIM1/region");
                    default -> new File(world.getWorldFolder(), "region");
                };

                if (!regionFolder.exists() || !regionFolder.isDirectory()) {
                    continue;
                }

                File[] regionFiles = regionFolder.listFiles((dir, name) -> name.endsWith(".mca"));
                // listFiles returns null on an I/O error, so such a world is skipped rather than
                // failing the run.
                if (regionFiles == null) {
                    continue;
                }

                // The loaded-chunk lookup below runs once per world and throws on failure; it sits
                // outside the per-file try, so that ends the whole run, while the finally still
                // clears the flag.
                plugin.getLogger().info("Processing " + regionFiles.length + " region files in " + world.getName());

                // 收集已加载区块（通过调度器获取）
                Set<Long> loadedChunks = loadedChunkKeys(world.getName());
                plugin.getLogger().info("Found " + loadedChunks.size() + " loaded chunks to protect");

                // 处理区块
                for (File regionFile : regionFiles) {
                    try {
                        // result holds {scanned, removed, bytes saved}; a failure in one file is
                        // logged and the loop moves on to the next file.
                        long[] result = processRegionFile(regionFile, world.getName(), loadedChunks);
                        totalScanned += (int) result[0];
                        totalRemoved += (int) result[1];
                        totalSaved += result[2];
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Error processing region file: " + regionFile.getName(), e);
                    }
                }
            }

            // Only this run's totals join the cumulative counters.
            scannedCount.addAndGet(totalScanned);
            removedCount.addAndGet(totalRemoved);
            savedBytes.addAndGet(totalSaved);

            plugin.getLogger().info(String.format("Cleanup complete: scanned %d chunks, cleaned %d chunks, saved %.2f MB",
                totalScanned, totalRemoved, totalSaved / 1024.0 / 1024.0));
        } finally {
            cleaning.set(false);
        }
    }

    // 获取已加载区块的Key集合（通过调度器执行）
    private Set<Long> loadedChunkKeys(String worldName) {
        try {
            // The loaded-chunk list is read inside the scheduled task and this thread blocks on
            // get(). A failure is thrown on, since an empty set would protect no chunk.
            return TaskScheduler.submit(plugin, () -> {
                Set<Long> keys = new HashSet<>();
                // A world no longer loaded has no loaded chunks, so an empty set is returned.
                World world = Bukkit.getWorld(worldName);
                if (world == null) {
                    return keys;
                }

                for (Chunk chunk : world.getLoadedChunks()) {
                    keys.add(chunkKey(chunk.getX(), chunk.getZ()));
                }
                return keys;
            }).get();
        } catch (Exception e) {
            // Wrapping the failure makes callers stop rather than treat every chunk as unloaded.
            throw new IllegalStateException("Could not look up the loaded chunks of " + worldName, e);
        }
    }

    // 将区块X和Z转换为Key
    private static long chunkKey(int chunkX, int chunkZ) {
        // X fills the high 32 bits and Z the low 32; masking Z keeps its sign bits from
        // overwriting X, e.g. (1, -1) gives 0x00000001FFFFFFFF rather than -1.
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    // 检查region内是否有已加载区块
    private static boolean hasLoadedChunk(int regionX, int regionZ, Set<Long> loadedChunks) {
        // A region spans 32 by 32 chunks starting at region coordinate times 32, so region -1
        // covers chunks -32 through -1; up to 1024 set lookups are made.
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                if (loadedChunks.contains(chunkKey(regionX * 32 + x, regionZ * 32 + z))) {
                    return true;
                }
            }
        }
        return false;
    }

    // 处理区块文件
    private long[] processRegionFile(File regionFile, String worldName, Set<Long> loadedChunks) throws IOException {
        int scanned = 0, removed = 0;

        // 解析region坐标
        String[] parts = regionFile.getName().replace(".mca", "").split("\\.");
        // Names follow r.<x>.<z>.mca: r.-1.2.mca splits into r, -1, 2. Any other shape or a
        // non-numeric coordinate returns zeros and leaves the file untouched.
        if (parts.length != 3) {
            return new long[]{0, 0, 0};
        }

        int regionX, regionZ;
        try {
            regionX = Integer.parseInt(parts[1]);
            regionZ = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return new long[]{0, 0, 0};
        }

        // 如果region包含已加载的区块，跳过
        if (hasLoadedChunk(regionX, regionZ, loadedChunks)) {
            if (settings.debug) {
                plugin.getLogger().info("[Debug] Skipping region r." + regionX + "." + regionZ + ".mca - contains loaded chunks");
            }
            // A region with any loaded chunk is not opened at all and counts as zero scanned.
            return new long[]{0, 0, 0};
        }

        // Taken before anything changes, so the saving is measured against the size on disk now.
        long originalSize = regionFile.length();

        // 读取所有有效区块数据
        List<RegionChunk> chunksToKeep = new ArrayList<>();
        // A chunk that can't be read can't be carried into a rewrite, so it leaves the file as it is.
        boolean unreadable = false;

        // Opened read-only; every kept chunk is copied into memory, so this handle is closed
        // before the file is deleted or replaced.
        try (RandomAccessFile raf = new RandomAccessFile(regionFile, "r")) {
            // A file shorter than the two 4 KiB header tables holds no chunks and is skipped.
            if (raf.length() < 8192) {
                return new long[]{0, 0, 0};
            }

            // 读取位置表和时间戳表
            int[] locations = new int[1024];
            // The header is 1024 location entries followed by 1024 timestamps, one of each per
            // chunk slot.
            for (int i = 0; i < 1024; i++) {
                locations[i] = raf.readInt();
            }

            int[] timestamps = new int[1024];
            for (int i = 0; i < 1024; i++) {
                timestamps[i] = raf.readInt();
            }

            // 遍历并处理每个区块
            for (int index = 0; index < 1024; index++) {
                int location = locations[index];
                if (location == 0) continue;

                // A location holds a sector offset in its upper 24 bits and a sector count in its
                // low byte; e.g. 0x00000201 means offset 2 * 4096 = 8192 bytes and one sector.
                int sectorOffset = (location >> 8) * 4096;
                int sectorCount = location & 0xFF;

                // Offset 0 would point into the header and a zero count holds no data, so such
                // slots are not counted as scanned.
                if (sectorOffset == 0 || sectorCount == 0) continue;

                scanned++;

                try {
                    raf.seek(sectorOffset);
                    // The 4-byte length covers the compression byte plus the payload, so the
                    // payload read below is dataLength - 1 bytes.
                    int dataLength = raf.readInt();
                    byte compressionType = raf.readByte();

                    // A length that leaves no payload or runs past the sectors given in the header
                    // counts as unreadable.
                    if (dataLength <= 1 || dataLength > sectorCount * 4096) {
                        unreadable = true;
                        continue;
                    }

                    byte[] chunkData = new byte[dataLength - 1];
                    raf.readFully(chunkData);

                    // 解析InhabitedTime
                    long inhabitedTime = decompressAndRead(chunkData, compressionType);

                    // 计算区块坐标
                    int chunkX = regionX * 32 + (index % 32);
                    int chunkZ = regionZ * 32 + (index / 32);

                    // Slots run X-first, so index 33 is local (1, 1): in region (1, 1) that is
                    // chunk (33, 33).
                    boolean isLoaded = loadedChunks.contains(chunkKey(chunkX, chunkZ));

                    // 判断是否保留
                    if (inhabitedTime >= 0 && inhabitedTime < settings.minInhabitedTime && !isLoaded) {
                        // Removal needs a parsed time of at least zero, so the -1 returned on any
                        // parse failure keeps the chunk. With a minimum of 1200, a chunk at 1199
                        // ticks is dropped and one at 1200 is kept.
                        removed++;
                        if (settings.debug) {
                            plugin.getLogger().info(String.format(
                                "[Debug] Removing chunk [%d, %d] (inhabited: %d ticks)",
                                chunkX, chunkZ, inhabitedTime));
                        }
                    } else {
                        // Kept chunks carry their original timestamp and still-compressed bytes,
                        // so the rewrite copies them without recompressing.
                        chunksToKeep.add(new RegionChunk(index, timestamps[index], compressionType, chunkData));
                    }
                } catch (Exception e) {
                    // Any read error, such as an EOF on a truncated chunk, also counts as
                    // unreadable, and that chunk is not added to chunksToKeep.
                    unreadable = true;
                    if (settings.debug) {
                        plugin.getLogger().warning("[Debug] Error reading chunk " + index + ", keeping it");
                    }
                }
            }
        }

        // 如果没有需要删除的区块，或有无法读取的区块，直接返回
        if (removed == 0 || unreadable) {
            // Nothing removed, or some chunk unreadable, leaves the file untouched while still
            // reporting the scanned slots.
            return new long[]{scanned, 0, 0};
        }

        // 如果文件将成为空的，删除它
        // A chunk loaded meanwhile sends the file on to the rewrite, whose check below keeps it.
        if (chunksToKeep.isEmpty() && !hasLoadedChunk(regionX, regionZ, loadedChunkKeys(worldName))) {
            // If the fresh lookup above throws, the per-file catch in runCleanup logs it and the
            // file stays. A failed delete reports the removed chunks but zero bytes saved.
            long fileSize = regionFile.length();
            if (regionFile.delete()) {
                plugin.getLogger().info("Deleted empty region file: " + regionFile.getName());
                return new long[]{scanned, removed, fileSize};
            }
            return new long[]{scanned, removed, 0};
        }

        // 重建region文件
        File tempFile = new File(regionFile.getParent(), regionFile.getName() + ".tmp");

        // The temporary file sits beside the region file, in the same directory. Its header starts
        // as 8192 zero bytes, so every removed slot keeps location 0.
        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
            // 写入空的头部（8KB）
            raf.write(new byte[8192]);

            int[] newLocations = new int[1024];
            int[] newTimestamps = new int[1024];
            // Data starts at sector 2, right after the two header sectors, and kept chunks are
            // packed back to back in slot order.
            int currentSector = 2;

            // 写入保留的区块
            for (RegionChunk chunk : chunksToKeep) {
                int totalSize = 4 + 1 + chunk.data.length;
                // The length field, compression byte and payload are rounded up to whole sectors:
                // a 5000-byte payload gives 5005 bytes, 2 sectors and 3187 bytes of padding.
                int sectorsNeeded = (totalSize + 4095) / 4096;

                raf.seek(currentSector * 4096L);
                raf.writeInt(chunk.data.length + 1);
                raf.writeByte(chunk.compression);
                raf.write(chunk.data);

                // 填充到扇区边界
                int padding = sectorsNeeded * 4096 - totalSize;
                if (padding > 0) {
                    raf.write(new byte[padding]);
                }

                // 更新位置表
                newLocations[chunk.index] = (currentSector << 8) | sectorsNeeded;
                newTimestamps[chunk.index] = chunk.timestamp;
                currentSector += sectorsNeeded;
            }

            // 写入位置表和时间戳表
            raf.seek(0);
            for (int loc : newLocations) {
                raf.writeInt(loc);
            }

            for (int ts : newTimestamps) {
                raf.writeInt(ts);
            }
        }

        // 替换前再次检查已加载区块
        if (hasLoadedChunk(regionX, regionZ, loadedChunkKeys(worldName))) {
            // 不替换
            tempFile.delete();
            if (settings.debug) {
                plugin.getLogger().info("[Debug] Aborted rewrite of r." + regionX + "." + regionZ + ".mca - chunks loaded during processing");
            }
            // A chunk loaded while the temporary file was written cancels the swap; the original
            // file stays and nothing counts as removed.
            return new long[]{scanned, 0, 0};
        }

        // 原子替换
        long newSize = tempFile.length();
        // ATOMIC_MOVE is tried first. If it fails, a plain replacing move follows, and if that is
        // refused with AccessDeniedException the original is deleted before a plain move.
        try {
            Files.move(tempFile.toPath(), regionFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // 如果原子移动失败，使用普通移动
            try {
                Files.move(tempFile.toPath(), regionFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (AccessDeniedException ade) {
                // 如果访问被拒绝，删除原文件后重试
                Files.deleteIfExists(regionFile.toPath());
                Files.move(tempFile.toPath(), regionFile.toPath());
            }
        }

        // Math.max keeps a rewrite that did not shrink the file from lowering the saved total.
        long saved = originalSize - newSize;

        if (saved > 0) {
            plugin.getLogger().info(String.format("Rewrote %s: removed %d chunks, saved %.2f KB",
                regionFile.getName(), removed, saved / 1024.0));
        }

        return new long[]{scanned, removed, Math.max(0, saved)};
    }

    // 解压压缩数据并从内存中读取InhabitedTime
    private long decompressAndRead(byte[] data, byte compression) {
        try {
            byte[] uncompressedData;

            // 解压数据
            ByteArrayInputStream is = new ByteArrayInputStream(data);

            // Compression byte 1 is GZIP, 2 is zlib, which InflaterInputStream reads by default,
            // and 3 is stored uncompressed; any other value returns -1. The whole chunk is
            // inflated into memory before parsing.
            if (compression == 1) {
                try (GZIPInputStream gzis = new GZIPInputStream(is);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = gzis.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    uncompressedData = baos.toByteArray();
                }
            } else if (compression == 2) {
                try (InflaterInputStream iis = new InflaterInputStream(is);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = iis.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    uncompressedData = baos.toByteArray();
                }
            } else if (compression == 3) {
                uncompressedData = data;
            } else {
                return -1;
            }

            // 从内存中读取InhabitedTime
            return readInhabitedTime(uncompressedData);

        } catch (Exception e) {
            // Any decompression or parse error gives -1, which processRegionFile treats as keep.
            return -1;
        }
    }

    // 解析InhabitedTime的NBT数据
    private long readInhabitedTime(byte[] nbtData) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(nbtData));

            // 读取根层，应该是一个复合标签
            byte rootType = dis.readByte();
            if (rootType != 10) { // TAG_Compound
                return -1;
            }

            // 跳过根标签名称
            int nameLength = dis.readUnsignedShort();
            dis.skipBytes(nameLength);

            // 在根复合标签中搜索InhabitedTime
            while (true) {
                // Only the root compound's direct children are examined; an InhabitedTime nested
                // inside a child compound is skipped along with that compound, so the method
                // returns -1.
                byte tagType = dis.readByte();
                if (tagType == 0) { // TAG_End
                    break;
                }

                // 按长度读取标签名
                int tagNameLength = dis.readUnsignedShort();
                byte[] tagNameBytes = new byte[tagNameLength];
                dis.readFully(tagNameBytes);
                String tagName = new String(tagNameBytes, StandardCharsets.UTF_8);

                // 检查InhabitedTime标签
                if (tagName.equals("InhabitedTime") && tagType == 4) { // TAG_Long
                    // A tag named InhabitedTime with any type other than 4 is skipped like any
                    // other tag.
                    return dis.readLong();
                }

                // 跳过标签值
                skipTag(dis, tagType);
            }

            return -1; // 未找到InhabitedTime

        } catch (Exception e) {
            return -1;
        }
    }

    // 跳过NBT标签
    private void skipTag(DataInputStream dis, byte tagType) throws IOException {
        // Consumes one payload of the given type so the reader lands on the next tag. Fixed-size
        // types skip 1 to 8 bytes, arrays and strings read a length prefix first, lists recurse
        // once per element, and compounds loop until their end tag. An unknown type consumes
        // nothing.
        switch (tagType) {
            case 1:  // TAG_Byte
                dis.skipBytes(1);
                break;

            case 2:  // TAG_Short
                dis.skipBytes(2);
                break;

            case 3:  // TAG_Int
                dis.skipBytes(4);
                break;

            case 4:  // TAG_Long
                dis.skipBytes(8);
                break;

            case 5:  // TAG_Float
                dis.skipBytes(4);
                break;

            case 6:  // TAG_Double
                dis.skipBytes(8);
                break;

            case 7: { // TAG_Byte_Array
                int length = dis.readInt();
                dis.skipBytes(length);
                break;
            }

            case 8: { // TAG_String
                int length = dis.readUnsignedShort();
                dis.skipBytes(length);
                break;
            }

            case 9: { // TAG_List
                byte elementType = dis.readByte();
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    skipTag(dis, elementType);
                }
                break;
            }

            case 10: // TAG_Compound
                byte nestedType;
                // Each nested entry is a type byte, a name and a payload; type 0 ends the
                // compound.
                while ((nestedType = dis.readByte()) != 0) {
                    int nestedNameLength = dis.readUnsignedShort();
                    dis.skipBytes(nestedNameLength);
                    skipTag(dis, nestedType);
                }
                break;

            case 11: { // TAG_Int_Array
                int length = dis.readInt();
                // The prefix counts elements, not bytes: an int array of 3 skips 12 bytes and a
                // long array of 3 skips 24.
                dis.skipBytes(length * 4);
                break;
            }

            case 12: { // TAG_Long_Array
                int length = dis.readInt();
                dis.skipBytes(length * 8);
                break;
            }
        }
    }

    // 保持区块数据
    static final class RegionChunk {
        /**
         * Slot 0 to 1023 within the region, which places the chunk in the rewritten header.
         */
        final int index;
        final int timestamp;
        final byte compression;
        /**
         * The payload as read from disk, without the length field or compression byte.
         */
        final byte[] data;

        RegionChunk(int index, int timestamp, byte compression, byte[] data) {
            this.index = index;
            this.timestamp = timestamp;
            this.compression = compression;
            this.data = data;
        }
    }
}
