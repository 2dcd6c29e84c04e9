package com.example.clocktowerlevels.storyteller;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One live timed spectator/listening session; target and group are null for a timer-only session. */
public final class ListeningLease {
    private static final int REMEMBERED_PACKETS = 4096;

    public final UUID listener;
    public final UUID target;
    public final UUID group;
    private final long startNanos;
    private final long durationNanos;
    private volatile boolean cancelled;
    // Packets already relayed (sender, channel, sequence): the server hands one packet to every group member.
    private final Map<String, Boolean> relayed = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > REMEMBERED_PACKETS;
        }
    };

    public ListeningLease(UUID listener, UUID target, UUID group, int seconds, long startNanos) {
        this.listener = listener;
        this.target = target;
        this.group = group;
        this.startNanos = startNanos;
        this.durationNanos = seconds * 1_000_000_000L;
    }

    public boolean active(long nowNanos) {
        return !cancelled && nowNanos - startNanos < durationNanos;
    }

    public long secondsLeft(long nowNanos) {
        long left = durationNanos - (nowNanos - startNanos);
        return left <= 0 ? 0 : (left + 999_999_999L) / 1_000_000_000L;
    }

    public void cancel() {
        cancelled = true;
    }

    /** True once per group packet of the joined conversation (sender and receiver in the target's group). */
    public synchronized boolean allowPacket(UUID senderId, UUID channelId, long sequenceNumber, UUID senderGroup,
                                            UUID receiverGroup, UUID targetGroup, long nowNanos) {
        if (!active(nowNanos) || group == null || !group.equals(targetGroup)
                || !group.equals(senderGroup) || !group.equals(receiverGroup)) return false;
        return relayed.put(senderId + "/" + channelId + "/" + sequenceNumber, Boolean.TRUE) == null;
    }
}
