package com.example.clocktowerlevels.game.flow;

/**
 * The lobby-and-map-playing state machine. Only one match runs at a time.
 *
 * <ul>
 *   <li>{@link #LOBBY} — players wait in the lobby between matches.</li>
 *   <li>{@link #VOTING} — vote book, 30s countdown, tally. After tally,
 *       advance to PLAYING with the winning map.</li>
 *   <li>{@link #PLAYING} — playing in the selected map.</li>
 *   <li>{@link #POSTGAME} — game-end discussion. After the discussion timer
 *       (5 min) or a storyteller command, transitions back to {@link #LOBBY}.</li>
 * </ul>
 *
 * <p>State is held in-memory only. If the server restarts mid-game, the
 * phase resets to LOBBY.</p>
 */
public enum GamePhase {
    LOBBY,
    /**
     * Only VOTING and POSTGAME carry an end tick, so the poller acts on those two alone. LOBBY and
     * PLAYING change only through explicit calls.
     */
    VOTING,
    PLAYING,
    POSTGAME
}
