/*
 * Defines the play-phase packets exchanged under the clocktower_grimoire namespace: ten
 * client-to-server types and two server-to-client types. Each packet has a class_2960 id, a
 * class_8710.class_9154 type wrapping that id, and a nested record. The record's CODEC moves it to
 * and from a class_9129 buffer, and its method_56479 returns the matching type. initCommon ties
 * each type to its codec in Fabric's PayloadTypeRegistry, split by direction, and has to run
 * before any of these packets is sent or received. Payloads carry only strings, one int or
 * class_2487 values, and nothing here interprets them.
 */
package com.example.net;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Static holder only: the private constructor blocks instances, so everything is reached through
 * the class name.
 */
public final class ClocktowerNetworking {
    private ClocktowerNetworking() {}

    // C2S
    public static final class_2960 C2S_REQUEST_GRIMOIRE_ID = class_2960.method_60655("clocktower_grimoire", "request_grimoire");
    public static final class_2960 C2S_UPDATE_GRIMOIRE_ID = class_2960.method_60655("clocktower_grimoire", "update_grimoire");
    public static final class_2960 C2S_SET_TEAM_ID = class_2960.method_60655("clocktower_grimoire", "set_team");
    public static final class_2960 C2S_PLAYER_LIFE_ID = class_2960.method_60655("clocktower_grimoire", "player_life");
    public static final class_2960 C2S_REVIVE_ALL_ID = class_2960.method_60655("clocktower_grimoire", "revive_all");
    public static final class_2960 C2S_SET_TIMER_ID = class_2960.method_60655("clocktower_grimoire", "set_timer");
    public static final class_2960 C2S_ENDGAME_ID = class_2960.method_60655("clocktower_grimoire", "endgame");
    public static final class_2960 C2S_REMOVE_SERVER_REMINDER_ID = class_2960.method_60655("clocktower_grimoire", "remove_server_reminder");

    // S2C
    public static final class_2960 S2C_GRIMOIRE_ID = class_2960.method_60655("clocktower_grimoire", "grimoire");
    
    // Public-state channels
    public static final class_2960 C2S_REQUEST_PUBLIC_ID = class_2960.method_60655("clocktower_grimoire", "request_public");
    public static final class_2960 C2S_PLAYER_JOURNAL_SYNC_ID = class_2960.method_60655("clocktower_grimoire", "player_journal_sync");
    public static final class_2960 S2C_PUBLIC_ID = class_2960.method_60655("clocktower_grimoire", "public_state");

    /**
     * Each type wraps the id constant declared above it, and static initializers run in textual
     * order, so the id constants must stay declared before these type fields.
     */
    public static final class_8710.class_9154<C2SRequestGrimoirePayload> C2S_REQUEST_GRIMOIRE = new class_8710.class_9154<>(C2S_REQUEST_GRIMOIRE_ID);
    public static final class_8710.class_9154<C2SUpdateGrimoirePayload> C2S_UPDATE_GRIMOIRE = new class_8710.class_9154<>(C2S_UPDATE_GRIMOIRE_ID);
    public static final class_8710.class_9154<C2SSetTeamPayload> C2S_SET_TEAM = new class_8710.class_9154<>(C2S_SET_TEAM_ID);
    public static final class_8710.class_9154<C2SPlayerLifePayload> C2S_PLAYER_LIFE = new class_8710.class_9154<>(C2S_PLAYER_LIFE_ID);
    public static final class_8710.class_9154<C2SReviveAllPayload> C2S_REVIVE_ALL = new class_8710.class_9154<>(C2S_REVIVE_ALL_ID);
    public static final class_8710.class_9154<C2SSetTimerPayload> C2S_SET_TIMER = new class_8710.class_9154<>(C2S_SET_TIMER_ID);
    public static final class_8710.class_9154<C2SEndgamePayload> C2S_ENDGAME = new class_8710.class_9154<>(C2S_ENDGAME_ID);
    public static final class_8710.class_9154<C2SRemoveServerReminderPayload> C2S_REMOVE_SERVER_REMINDER = new class_8710.class_9154<>(C2S_REMOVE_SERVER_REMINDER_ID);

    public static final class_8710.class_9154<C2SRequestPublicPayload> C2S_REQUEST_PUBLIC = new class_8710.class_9154<>(C2S_REQUEST_PUBLIC_ID);
    public static final class_8710.class_9154<C2SPlayerJournalSyncPayload> C2S_PLAYER_JOURNAL_SYNC = new class_8710.class_9154<>(C2S_PLAYER_JOURNAL_SYNC_ID);

    public static final class_8710.class_9154<S2CGrimoirePayload> S2C_GRIMOIRE = new class_8710.class_9154<>(S2C_GRIMOIRE_ID);
    public static final class_8710.class_9154<S2CPublicStatePayload> S2C_PUBLIC = new class_8710.class_9154<>(S2C_PUBLIC_ID);

    /**
     * Pairs every type with its record's CODEC. The direction matters: a type registered under
     * playC2S is only known for client-to-server traffic, and one under playS2C only for
     * server-to-client. Run it during common setup on both sides so both ends know every codec
     * before any send or receive; a type left out here has no codec on either side.
     */
    public static void initCommon() {
        PayloadTypeRegistry.playC2S().register(C2S_REQUEST_GRIMOIRE, C2SRequestGrimoirePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_UPDATE_GRIMOIRE, C2SUpdateGrimoirePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_SET_TEAM, C2SSetTeamPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_PLAYER_LIFE, C2SPlayerLifePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_REVIVE_ALL, C2SReviveAllPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_SET_TIMER, C2SSetTimerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_ENDGAME, C2SEndgamePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_REMOVE_SERVER_REMINDER, C2SRemoveServerReminderPayload.CODEC);

        // public-state
        PayloadTypeRegistry.playC2S().register(C2S_REQUEST_PUBLIC, C2SRequestPublicPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_PLAYER_JOURNAL_SYNC, C2SPlayerJournalSyncPayload.CODEC);

        // The two server-to-client types are the only ones the server sends; all the others above
        // are only received by it.
        PayloadTypeRegistry.playS2C().register(S2C_GRIMOIRE, S2CGrimoirePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_PUBLIC, S2CPublicStatePayload.CODEC);
    }

    // Payloads
    public record C2SRequestGrimoirePayload() implements class_8710 {
        /**
         * Built by class_9139.method_56431 around one shared empty instance, since the record has
         * no fields to carry.
         */
        public static final class_9139<class_9129, C2SRequestGrimoirePayload> CODEC = class_9139.method_56431(new C2SRequestGrimoirePayload());
        /**
         * Must return the same type this record's CODEC is registered under in initCommon, or the
         * packet is tied to the wrong channel.
         */
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_REQUEST_GRIMOIRE; }
    }

    public record C2SUpdateGrimoirePayload(class_2487 grimoire) implements class_8710 {
        public static final class_9139<class_9129, C2SUpdateGrimoirePayload> CODEC = new class_9139<>() {
            // A null read from method_10798 is replaced by a fresh empty class_2487, so handlers
            // of this payload never receive a null grimoire.
            @Override public C2SUpdateGrimoirePayload decode(class_9129 buf) {
                class_2487 nbt = buf.method_10798();
                if (nbt == null) nbt = new class_2487();
                return new C2SUpdateGrimoirePayload(nbt);
            }
            @Override public void encode(class_9129 buf, C2SUpdateGrimoirePayload value) {
                // Writes the record's class_2487 as held, with no copy or check made here.
                buf.method_10794(value.grimoire);
            }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_UPDATE_GRIMOIRE; }
    }

    public record C2SSetTeamPayload(String playerId, String team) implements class_8710 {
        public static final class_9139<class_9129, C2SSetTeamPayload> CODEC = new class_9139<>() {
            @Override public C2SSetTeamPayload decode(class_9129 buf) {
                // Decode caps playerId at 64 and team at 16 through the argument to method_10800,
                // while encode passes no cap to method_10814. Senders must keep within these
                // limits, because the check happens only on the reading side.
                String pid = buf.method_10800(64);
                String team = buf.method_10800(16);
                return new C2SSetTeamPayload(pid, team);
            }
            @Override public void encode(class_9129 buf, C2SSetTeamPayload value) {
                // Fields are written in the same order decode reads them, playerId then team;
                // swapping either side would mix up the two strings.
                buf.method_10814(value.playerId);
                buf.method_10814(value.team);
            }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_SET_TEAM; }
    }

    /**
     * Carries the action as free text capped at 16 characters on read; which action values are
     * accepted is not decided here.
     */
    public record C2SPlayerLifePayload(String playerId, String action) implements class_8710 {
        public static final class_9139<class_9129, C2SPlayerLifePayload> CODEC = new class_9139<>() {
            @Override public C2SPlayerLifePayload decode(class_9129 buf) {
                // Same 64 and 16 caps and same read order as the team payload: playerId first,
                // then action.
                String pid = buf.method_10800(64);
                String act = buf.method_10800(16);
                return new C2SPlayerLifePayload(pid, act);
            }
            @Override public void encode(class_9129 buf, C2SPlayerLifePayload value) {
                buf.method_10814(value.playerId);
                buf.method_10814(value.action);
            }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_PLAYER_LIFE; }
    }

    public record C2SReviveAllPayload() implements class_8710 {
        /**
         * Same empty shared-instance codec as the grimoire request; the packet's only meaning is
         * its type.
         */
        public static final class_9139<class_9129, C2SReviveAllPayload> CODEC = class_9139.method_56431(new C2SReviveAllPayload());
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_REVIVE_ALL; }
    }

    public record C2SSetTimerPayload(int seconds) implements class_8710 {
        public static final class_9139<class_9129, C2SSetTimerPayload> CODEC = new class_9139<>() {
            // Reads with method_10816 and writes with method_10804, a matched pair, so the int
            // round-trips exactly. Zero, negative or very large seconds pass through unchecked.
            @Override public C2SSetTimerPayload decode(class_9129 buf) { return new C2SSetTimerPayload(buf.method_10816()); }
            @Override public void encode(class_9129 buf, C2SSetTimerPayload value) { buf.method_10804(value.seconds); }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_SET_TIMER; }
    }

    public record C2SEndgamePayload(String winningTeam) implements class_8710 {
        public static final class_9139<class_9129, C2SEndgamePayload> CODEC = new class_9139<>() {
            // The winning team is capped at 16 characters on read, the same limit the team payload
            // uses.
            @Override public C2SEndgamePayload decode(class_9129 buf) { return new C2SEndgamePayload(buf.method_10800(16)); }
            @Override public void encode(class_9129 buf, C2SEndgamePayload value) { buf.method_10814(value.winningTeam); }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_ENDGAME; }
    }

    public record C2SRemoveServerReminderPayload(String playerId, String reminderText) implements class_8710 {
        public static final class_9139<class_9129, C2SRemoveServerReminderPayload> CODEC = new class_9139<>() {
            @Override public C2SRemoveServerReminderPayload decode(class_9129 buf) {
                String pid = buf.method_10800(64);
                // The reminder text gets a much larger cap of 4096 than the 64 used for playerId.
                // Longer text would fail to decode, so a reminder of exactly 4096 characters is
                // the largest that can be sent.
                String txt = buf.method_10800(4096);
                return new C2SRemoveServerReminderPayload(pid, txt);
            }
            @Override public void encode(class_9129 buf, C2SRemoveServerReminderPayload value) {
                buf.method_10814(value.playerId);
                buf.method_10814(value.reminderText);
            }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_REMOVE_SERVER_REMINDER; }
    }

    public record C2SRequestPublicPayload() implements class_8710 {
        public static final class_9139<class_9129, C2SRequestPublicPayload> CODEC = new class_9139<>() {
            // Hand-written instead of method_56431: nothing is written, and each decode builds a
            // new empty record.
            @Override public C2SRequestPublicPayload decode(class_9129 buf) { return new C2SRequestPublicPayload(); }
            @Override public void encode(class_9129 buf, C2SRequestPublicPayload value) { /* no data */ }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_REQUEST_PUBLIC; }
    }

    public record C2SPlayerJournalSyncPayload(class_2487 journal) implements class_8710 {
        public static final class_9139<class_9129, C2SPlayerJournalSyncPayload> CODEC = new class_9139<>() {
            @Override public C2SPlayerJournalSyncPayload decode(class_9129 buf) {
                // Same null fallback as the grimoire payloads, so the journal handed on is never
                // null.
                class_2487 nbt = buf.method_10798();
                if (nbt == null) nbt = new class_2487();
                return new C2SPlayerJournalSyncPayload(nbt);
            }
            @Override public void encode(class_9129 buf, C2SPlayerJournalSyncPayload value) { buf.method_10794(value.journal); }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_PLAYER_JOURNAL_SYNC; }
    }

    /**
     * Server-to-client carrier for public state; it decodes the same way as the grimoire payloads,
     * differing only in its type.
     */
    public record S2CPublicStatePayload(class_2487 state) implements class_8710 {
        public static final class_9139<class_9129, S2CPublicStatePayload> CODEC = new class_9139<>() {
            @Override public S2CPublicStatePayload decode(class_9129 buf) {
                // A missing class_2487 decodes as an empty one, so the client-side receiver always
                // gets a non-null state.
                class_2487 nbt = buf.method_10798();
                if (nbt == null) nbt = new class_2487();
                return new S2CPublicStatePayload(nbt);
            }
            @Override public void encode(class_9129 buf, S2CPublicStatePayload value) { buf.method_10794(value.state); }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return S2C_PUBLIC; }
    }

    public record S2CGrimoirePayload(class_2487 grimoire) implements class_8710 {
        public static final class_9139<class_9129, S2CGrimoirePayload> CODEC = new class_9139<>() {
            @Override public S2CGrimoirePayload decode(class_9129 buf) {
                // Same null-to-empty fallback as the update payload, so both directions of
                // grimoire data decode to a non-null class_2487.
                class_2487 nbt = buf.method_10798();
                if (nbt == null) nbt = new class_2487();
                return new S2CGrimoirePayload(nbt);
            }
            @Override public void encode(class_9129 buf, S2CGrimoirePayload value) {
                // Writes the grimoire unchanged; any filtering of what a client may see has to
                // happen before this payload is built.
                buf.method_10794(value.grimoire);
            }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return S2C_GRIMOIRE; }
    }
}
