// Stand-in for the Paper/Bukkit server API: an event; the cancelled state serves the Cancellable ones.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
