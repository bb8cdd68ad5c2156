// Stand-in for the Paper/Bukkit server API: the kind of value stored under a key.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>();
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>();

    private PersistentDataType() {
    }
}
