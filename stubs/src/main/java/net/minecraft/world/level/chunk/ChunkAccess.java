// Stand-in for the server's internal chunk: only the flag that says it still has to be written.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
    /** A chunk starts as new terrain that has not been written yet. */
    public boolean unsaved = true;
}
