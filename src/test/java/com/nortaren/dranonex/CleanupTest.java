/*
 * Builds region files by hand, then enables the plug-in with run-on-startup cleanup and checks the
 * files afterwards. Each file has an 8 KiB header of location and timestamp tables, followed by
 * one length-prefixed, compressed NBT entry per chunk. nbt and entry build one chunk's payload,
 * and region lays the payloads out. read pulls one entry back and asserts that its timestamp
 * survived.
 */
package com.nortaren.dranonex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** Writes small region files, then lets the plug-in's run-on-startup cleanup work on them. */
class CleanupTest extends ServerTestBase {
    /**
     * Runs the cleanup on startup and disables the world named "skipped", whose file must then
     * stay unchanged.
     */
    private static final String CONFIG = "cleanup:\n  run-on-startup: true\nworlds:\n  disabled: [skipped]\n";
    /**
     * Compression ids as the region format stores them in an entry's first byte; NONE means the
     * NBT follows uncompressed.
     */
    private static final int GZIP = 1;
    private static final int ZLIB = 2;
    private static final int NONE = 3;

    /**
     * A named-tag header: the type id byte, then the name as writeUTF writes it, a 2-byte length
     * followed by the bytes.
     */
    private static void tag(DataOutputStream out, int type, String name) throws IOException {
        out.writeByte(type);
        out.writeUTF(name);
    }

    /** A chunk's NBT root compound: tags of every other kind when asked, then InhabitedTime unless null. */
    private static byte[] nbt(boolean everyOtherKind, Long inhabitedTime) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The root compound has type 10 and an empty name, and the final end byte 0 closes it.
        tag(out, 10, "");
        // These tags come before InhabitedTime, so a reader has to skip one payload of each of the
        // types 1 to 12 before it reaches the root's value.
        if (everyOtherKind) {
            tag(out, 1, "byte");
            out.writeByte(1);
            tag(out, 2, "short");
            out.writeShort(2);
            tag(out, 3, "int");
            out.writeInt(3);
            tag(out, 4, "long");
            out.writeLong(4);
            tag(out, 5, "float");
            out.writeFloat(5);
            tag(out, 6, "double");
            out.writeDouble(6);
            tag(out, 7, "bytes");
            // A byte array is an int length (3) followed by that many bytes, here zeros.
            out.writeInt(3);
            out.write(new byte[3]);
            tag(out, 8, "string");
            out.writeUTF("minecraft:full");
            tag(out, 9, "list");
            // A list of lists holding one element, which is a list of ints (element type 3) with 2
            // entries, 7 and 8.
            out.writeByte(9);
            out.writeInt(1);
            out.writeByte(3);
            out.writeInt(2);
            out.writeInt(7);
            out.writeInt(8);
            // A nested InhabitedTime is not the chunk's.
            tag(out, 10, "compound");
            tag(out, 4, "InhabitedTime");
            out.writeLong(999_999);
            // The end tag closes the nested compound and brings the writer back to the root.
            out.writeByte(0);
            // An int array, length 2, values 1 and 2; the long array below has length 1.
            tag(out, 11, "ints");
            out.writeInt(2);
            out.writeInt(1);
            out.writeInt(2);
            tag(out, 12, "longs");
            out.writeInt(1);
            out.writeLong(1);
        }
        // With null, the root carries no InhabitedTime at all.
        if (inhabitedTime != null) {
            tag(out, 4, "InhabitedTime");
            out.writeLong(inhabitedTime);
        }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /** The compression byte followed by the compressed NBT, as a region file stores it after the length. */
    private static byte[] entry(int compression, byte[] nbt) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The compression byte goes in before the stream wraps bytes, so it stays uncompressed.
        bytes.write(compression);
        // Closing the GZIP or Deflater stream writes out the rest of the compressed data; closing
        // a ByteArrayOutputStream, as for NONE, has no effect.
        try (OutputStream out = compression == GZIP ? new GZIPOutputStream(bytes)
                : compression == ZLIB ? new DeflaterOutputStream(bytes) : bytes) {
            out.write(nbt);
        }
        return bytes.toByteArray();
    }

    private static byte[] entry(int compression, long inhabitedTime) throws IOException {
        return entry(compression, nbt(false, inhabitedTime));
    }

    /** Writes the 8 KiB header, then each chunk from sector 2 on; chunk i gets timestamp 1000 + i. */
    private static File region(File folder, String name, Map<Integer, byte[]> entries) throws IOException {
        File file = new File(folder, name);
        Files.createDirectories(folder.toPath());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            int sector = 2;
            // Map.of has no fixed order, so the TreeMap hands out sectors in ascending chunk index
            // order.
            for (Map.Entry<Integer, byte[]> chunk : new TreeMap<>(entries).entrySet()) {
                // Rounds the 4-byte length plus the entry up to whole 4096-byte sectors, e.g. a
                // 5000-byte entry takes (4 + 5000 + 4095) / 4096 = 2 sectors.
                int sectors = (4 + chunk.getValue().length + 4095) / 4096;
                // The location entry holds the sector offset in its upper 3 bytes and the sector
                // count in its low byte.
                raf.seek(chunk.getKey() * 4L);
                raf.writeInt(sector << 8 | sectors);
                raf.seek(4096 + chunk.getKey() * 4L);
                // The timestamp table starts at 4096, and 1000 + index lets read confirm that each
                // kept chunk's own timestamp survived.
                raf.writeInt(1000 + chunk.getKey());
                raf.seek(sector * 4096L);
                raf.writeInt(chunk.getValue().length);
                raf.write(chunk.getValue());
                sector += sectors;
            }
            // Pads the last entry out to a whole sector so that the file length is a multiple of
            // 4096.
            raf.setLength(sector * 4096L);
        }
        return file;
    }

    /** The chunk's entry at index, or null where its location is 0; checks its timestamp is kept. */
    private static byte[] read(File file, int index) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(index * 4L);
            int location = raf.readInt();
            // A location of 0 marks an absent chunk, and the tests use this to see removal.
            if (location == 0) {
                return null;
            }
            raf.seek(4096 + index * 4L);
            assertEquals(1000 + index, raf.readInt());
            raf.seek((location >> 8) * 4096L);
            // The first int at the sector is the entry's length, which does not count those 4
            // bytes.
            byte[] entry = new byte[raf.readInt()];
            raf.readFully(entry);
            return entry;
        }
    }

    private File regionFolder(World world) {
        return new File(world.getWorldFolder(), "region");
    }

    /** Enables the plug-in, whose startup cleanup the shutdown waits for. */
    private void cleanUp() throws Exception {
        enable(CONFIG);
        server.shutdown();
    }

    @Test
    void rewriteRemovesChunksBelowMinInhabitedTimeAndKeepsTheRest() throws Exception {
        byte[] lived = entry(ZLIB, 5000);
        byte[] unreadable = entry(NONE, nbt(true, null));
        // Chunks 0, 1 and 2 have InhabitedTime 100, 0 and 1199 and must go; chunk 0 also holds a
        // nested 999 999 that must not count. Chunk 33 (5000) stays, and so does chunk 40, which
        // has no InhabitedTime.
        File file = region(regionFolder(world), "r.0.0.mca", Map.of(
            0, entry(GZIP, nbt(true, 100L)), 1, entry(ZLIB, 0), 2, entry(NONE, 1199),
            33, lived, 40, unreadable));
        long before = file.length();

        cleanUp();

        // Three of the five entries are gone, so the rewritten file has to be shorter.
        assertTrue(file.length() < before);
        assertNull(read(file, 0));
        assertNull(read(file, 1));
        assertNull(read(file, 2));
        // Equal bytes show that kept entries are copied unchanged, and read has also checked their
        // timestamps.
        assertArrayEquals(lived, read(file, 33));
        assertArrayEquals(unreadable, read(file, 40));
    }

    @Test
    void emptiedFilesAreDeletedAndSparedRegionsLeftAsTheyWere() throws Exception {
        // The nether keeps its regions under DIM-1/region inside the world folder.
        World nether = server.createWorld("world_nether", World.Environment.NETHER);
        World skipped = server.createWorld("skipped", World.Environment.NORMAL);
        // Both chunks (InhabitedTime 0 and 10) are to be removed, so a file holding only these
        // ends up empty.
        Map<Integer, byte[]> belowOnly = Map.of(0, entry(GZIP, 0), 5, entry(NONE, 10));
        File emptied = region(regionFolder(world), "r.1.0.mca", belowOnly);
        // Chunk (-5, 3) loaded below falls in this region, since -5 >> 5 is -1 and 3 >> 5 is 0, so
        // the file must be spared.
        File holdsLoaded = region(regionFolder(world), "r.-1.0.mca", belowOnly);
        File netherFile = region(new File(nether.getWorldFolder(), "DIM-1/region"), "r.0.0.mca", belowOnly);
        File skippedFile = region(regionFolder(skipped), "r.0.0.mca", belowOnly);
        // Chunk 0 is stored outside the region file: its entry is only a compression byte with 128 added.
        File holdsExternal = region(regionFolder(world), "r.2.0.mca",
            Map.of(0, new byte[]{(byte) (128 + ZLIB)}, 1, entry(GZIP, 0)));
        byte[] untouched = Files.readAllBytes(holdsLoaded.toPath());
        byte[] external = Files.readAllBytes(holdsExternal.toPath());
        // Chunk (-5, 3) lies in region r.-1.0.
        world.getChunkAt(-5, 3);

        cleanUp();

        assertFalse(emptied.exists());
        assertFalse(netherFile.exists());
        // The expected bytes also serve for skippedFile, because both files were written from the
        // same map with the same timestamps.
        assertArrayEquals(untouched, Files.readAllBytes(holdsLoaded.toPath()));
        assertArrayEquals(untouched, Files.readAllBytes(skippedFile.toPath()));
        assertArrayEquals(external, Files.readAllBytes(holdsExternal.toPath()));
    }

    @Test
    void regionsWithAChunkLoadedMeanwhileOrNoLookupOfLoadedChunksAreLeftAsTheyWere() throws Exception {
        // The end keeps its regions under DIM1/region.
        World end = server.createWorld("world_the_end", World.Environment.THE_END);
        Map<Integer, byte[]> belowOnly = Map.of(0, entry(GZIP, 0));
        File loadedMeanwhile = region(regionFolder(world), "r.0.0.mca", belowOnly);
        File noLookup = region(new File(end.getWorldFolder(), "DIM1/region"), "r.0.0.mca", belowOnly);
        byte[] untouched = Files.readAllBytes(noLookup.toPath());
        end.getChunkAt(0, 0);
        // A player loads chunk (0, 0) of "world" right after its loaded chunks were looked up. From
        // the end's first line on, the main thread waits for the cleanup's thread to end and the
        // cleanup's thread is interrupted at each line, so no lookup there succeeds.
        AtomicReference<Thread> inEnd = new AtomicReference<>();
        // Attached to the root logger, so it sees messages from any logger that passes records up
        // to it.
        Logger log = Logger.getLogger("");
        Handler handler = onLog(message -> {
            if (message.endsWith("in world_the_end")) {
                Thread cleanup = Thread.currentThread();
                inEnd.set(cleanup);
                // The join is handed to the main thread because the cleanup thread cannot wait for
                // itself; the future is not needed.
                server.getScheduler().callSyncMethod(plugin, () -> {
                    cleanup.join();
                    return null;
                });
            }
            // Interrupting at every later message, not just once, keeps each wait failing even
            // after an InterruptedException has cleared the flag.
            if (inEnd.get() == Thread.currentThread()) {
                Thread.currentThread().interrupt();
            } else if (message.startsWith("Found")) {
                world.getChunkAt(0, 0);
            }
        });
        log.addHandler(handler);
        try {
            cleanUp();
        } finally {
            // The root logger outlives this test, so the handler must come off even if cleanUp
            // throws.
            log.removeHandler(handler);
        }

        // untouched was read from another file built from the same map, so it is also the expected
        // content here.
        assertArrayEquals(untouched, Files.readAllBytes(loadedMeanwhile.toPath()));
        assertArrayEquals(untouched, Files.readAllBytes(noLookup.toPath()));
    }
}
