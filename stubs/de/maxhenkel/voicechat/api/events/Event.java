// Stand-in for de.maxhenkel.voicechat.api.events.Event: a voice chat event, possibly cancellable.
package de.maxhenkel.voicechat.api.events;

public class Event {
    private final boolean cancellable;
    private boolean cancelled;

    public Event(boolean cancellable) { this.cancellable = cancellable; }

    public boolean isCancellable() { return cancellable; }

    public boolean cancel() {
        if (!cancellable) return false;
        cancelled = true;
        return true;
    }

    public boolean isCancelled() { return cancelled; }
}
