package com.example.clocktowerlevels;

/**
 * Tunable runtime constants. None of these are read from a config file
 * in this build — change and rebuild.
 */
public final class ModConfig {
    /**
     * This class only holds constants and is never instantiated.
     */
    private ModConfig() {}

    /* ---------------------------------------------------------------------- */
    /*  Experience economics                                                   */
    /* ---------------------------------------------------------------------- */

    /** XP granted for taking part in a game. */
    public static final long XP_PARTICIPATION = 25;

    /** Additional XP awarded when the player's team wins. */
    public static final long XP_WIN_BONUS = 50;

    /** Cap on the number of levels any single grant may push the player through. */
    public static final int MAX_LEVELS_PER_GRANT = 5;

    /* ---------------------------------------------------------------------- */
    /*  Luckperms bridge                                                       */
    /* ---------------------------------------------------------------------- */

    /**
     * Group name format used when mirroring a player's level into
     * Luckperms. {@code level%d} produces {@code level3} for level 3.
     */
    public static final String LP_GROUP_FORMAT = "level%d";

    /** Luckperms track name. */
    public static final String LP_TRACK_NAME = "clocktower_levels";

    /** Hard cap on the mirrored level group. */
    public static final int MAX_LP_LEVEL = 50;

    /* ---------------------------------------------------------------------- */
    /*  Player join handling                                                  */
    /* ---------------------------------------------------------------------- */

    /** On every join, bring the player's LP groups in line with their level. */
    public static final boolean RESYNC_LP_ON_JOIN = true;

    /** Whether joining players receive a written book. */
    public static final boolean GIVE_BOOK_ON_JOIN = true;

    /* ---------------------------------------------------------------------- */
    /*  Vanilla XP bar override                                                */
    /* ---------------------------------------------------------------------- */

    /** Replace the vanilla XP bar's level display with the player's custom level. */
    public static final boolean OVERRIDE_VANILLA_XP_BAR = true;

    /**
     * How often (in server ticks) the periodic full reconciliation
     * runs. 10 keeps the worst-case lag at half a second.
     */
    public static final int XP_BAR_SYNC_INTERVAL_TICKS = 10;

    /** Levels must rise by at least this much before a broadcast fires. */
    public static final int BROADCAST_LEVELUP_THRESHOLD = 1;

    /* ---------------------------------------------------------------------- */
    /*  Team storage schema                                                    */
    /*                                                                        */
    /*  Under TEAM_STORAGE_NAMESPACE/TEAM_STORAGE_PATH, a players entry holds  */
    /*  per-seat records carrying a team label (good/evil), a role and the     */
    /*  player's Minecraft username.                                           */
    /* ---------------------------------------------------------------------- */

    /** Namespace of the team storage. */
    public static final String TEAM_STORAGE_NAMESPACE  = "clock";
    /** Path under the namespace where team data lives. */
    public static final String TEAM_STORAGE_PATH       = "grimoire";
    /** Key holding the players list inside the storage path. */
    public static final String TEAM_STORAGE_PLAYERS_KEY = "players";
    /** Per-entry field naming the team the player is on. */
    public static final String TEAM_STORAGE_TEAM_KEY    = "team";
    /** Per-entry field naming the player's role. */
    public static final String TEAM_STORAGE_ROLE_KEY    = "role";
    /** Per-entry field naming the player's Minecraft account name. */
    public static final String TEAM_STORAGE_MCNAME_KEY  = "mc_name";
    /**
     * Expected values of the per-entry team field in the players list. Any other value matches
     * neither team.
     */
    public static final String GOOD_TEAM_VALUE          = "good";
    public static final String EVIL_TEAM_VALUE          = "evil";

    /** Scoreboard tag prefix for seat slot tags. */
    public static final String SLOT_TAG_PREFIX = "clock.";

    /* ---------------------------------------------------------------------- */
    /*  Layered game-end notification timings                                  */
    /*                                                                        */
    /*  All values in server ticks (20 ticks = 1 second).                      */
    /* ---------------------------------------------------------------------- */

    /** Title fade-in (ticks). */
    public static final int LEVELUP_TITLE_FADE_IN  = 10;
    /** Title stay (ticks). */
    public static final int LEVELUP_TITLE_STAY     = 50;
    /** Title fade-out (ticks). */
    public static final int LEVELUP_TITLE_FADE_OUT = 20;

    /** Title timings of the game-end summary title (ticks). */
    public static final int GAMEEND_TITLE_FADE_IN  = 20;
    /**
     * The summary title lasts 20 + 120 + 40 = 180 ticks, which is 9 seconds at 20 ticks per
     * second. If the XP delay is counted from when the summary is sent, the XP title comes 20
     * ticks after the fade-out ends.
     */
    public static final int GAMEEND_TITLE_STAY     = 120;
    /**
     * Level-up titles by contrast last 10 + 50 + 20 = 80 ticks, which is 4 seconds.
     */
    public static final int GAMEEND_TITLE_FADE_OUT = 40;

    /** Delay between the game-end summary title and the XP-awarded title. */
    public static final int GAMEEND_TO_XP_DELAY_TICKS = 200;

    /** Delay between the XP-awarded title and the per-player achievement ladder. */
    public static final int XP_TO_ACHIEVEMENTS_DELAY_TICKS = 60;

    /** Voting phase duration. 600 ticks = 30 seconds. */
    public static final int VOTE_DURATION_TICKS = 600;

    /** Post-game window duration. 6000 ticks = 300 seconds = 5 minutes. */
    public static final int POSTGAME_DURATION_TICKS = 6_000;

    /* ---------------------------------------------------------------------- */
    /*  Persistent lobby location.                                             */
    /*                                                                         */
    /*  Coordinates are absolute overworld XYZ. yaw is in degrees (0 faces     */
    /*  south toward +Z).                                                      */
    /* ---------------------------------------------------------------------- */

    /** Absolute X coordinate of the persistent lobby spawn in the overworld. */
    public static final int LOBBY_SPAWN_X   =       0;
    /** Absolute Y coordinate (Y = lobby platform's standing-on height). */
    public static final int LOBBY_SPAWN_Y   =     100;
    /** Absolute Z coordinate. */
    public static final int LOBBY_SPAWN_Z   =       0;
    /** Yaw of the player after teleport (degrees; 0 faces +Z/south). */
    public static final float LOBBY_SPAWN_YAW = 0.0f;

    /** Whether players are put in adventure mode while in the lobby. */
    public static final boolean LOBBY_GAMEMODE_ADVENTURE = true;

    /** Whether players are put in adventure mode while a game is running. */
    public static final boolean GAME_GAMEMODE_ADVENTURE = true;

    /** Whether to reset the game dimension every time a game ends. */
    public static final boolean AUTO_RESET_DIMENSION_AFTER_GAME = true;

    /* ---------------------------------------------------------------------- */
    /*  Arena defaults — nightmare wave-based survival mode                    */
    /* ---------------------------------------------------------------------- */

    /** Identifier of the nightmare arena. */
    public static final String ARENA_ID_NIGHTMARE = "nightmare_arena";

    /** Checkpoint cadence, in waves. */
    public static final int ARENA_CHECKPOINT_EVERY_WAVES = 5;

    /** Major boss cadence, in waves. */
    public static final int ARENA_MAJOR_BOSS_EVERY_WAVES = 10;

    /** Where a new arena game resumes. */
    public static final String ARENA_NEW_GAME_RESUME_MODE =
            "LAST_COMPLETED_CHECKPOINT_PLUS_ONE";

    /** Whether an arena game may start from an unlocked checkpoint. */
    public static final boolean ARENA_ALLOW_START_FROM_UNLOCKED_CHECKPOINTS = true;

    /** Whether a new arena game defaults to the highest unlocked checkpoint. */
    public static final boolean ARENA_DEFAULT_TO_HIGHEST_UNLOCKED_CHECKPOINT_START = true;
}
