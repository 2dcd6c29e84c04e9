package com.example.clocktowerlevels.game.flow;

import com.example.clocktowerlevels.game.maps.BotcMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Singleton-style state bucket, unsynchronized; used from the server
 * thread.
 */
public final class GameState {

    private static GameState INSTANCE;

    public static GameState get() {
        // Created lazily and never replaced, so the state lasts as long as the class stays loaded.
        // There is no locking, so call only from the server thread.
        if (INSTANCE == null) INSTANCE = new GameState();
        return INSTANCE;
    }

    private GamePhase phase = GamePhase.LOBBY;
    /** Map currently active, or {@code null} when no match is running. */
    private BotcMap currentMap = null;
    /** UUID → map id, populated during VOTING. */
    private final Map<UUID, String> votes = new HashMap<>();
    /** Tick at which the current phase started. */
    private long phaseStartTick = 0L;
    /** Tick at which the current phase ends naturally (vote timer end / postgame end). 0 = no timer. */
    private long phaseEndTick = 0L;

    private GameState() {}

    public GamePhase phase() {
        return phase;
    }

    public void setPhase(MinecraftServer server, GamePhase next) {
        this.phase = next;
        // Restamped on every call, even when the phase does not change.
        this.phaseStartTick = server.method_30002().method_8510();
    }

    public long ticksRemainingInPhase(MinecraftServer server) {
        // Zero or negative means no timer and reports 0, the same value an elapsed timer gives.
        // Callers cannot tell the two cases apart.
        if (phaseEndTick <= 0L) return 0L;
        long now = server.method_30002().method_8510();
        return Math.max(0L, phaseEndTick - now);
    }

    public void setPhaseEndTick(long tick) {
        this.phaseEndTick = tick;
    }

    public long phaseStartTick() {
        return phaseStartTick;
    }

    public BotcMap currentMap() {
        return currentMap;
    }

    public void setCurrentMap(BotcMap map) {
        this.currentMap = map;
    }

    // ---------- Voting ----------

    public void clearVotes() {
        votes.clear();
    }

    public void recordVote(UUID voter, String mapId) {
        // Holds one entry per voter; a later vote overwrites the earlier one.
        votes.put(voter, mapId);
    }

    public boolean hasVoted(UUID voter) {
        return votes.containsKey(voter);
    }

    public Map<String, Integer> tally() {
        Map<String, Integer> counts = new HashMap<>();
        // Returns a fresh read-only copy. Maps with no votes are absent, so callers read counts
        // with getOrDefault.
        for (String id : votes.values()) counts.merge(id, 1, Integer::sum);
        return Collections.unmodifiableMap(counts);
    }

    public int totalVotes() {
        return votes.size();
    }
}
