/*
 * Defines the mod's custom play-channel messages between server and client. Each message is a
 * record holding its fields, a codec that writes and reads those fields in a fixed order, and an
 * id that Fabric uses to find that codec. initCommon registers nine server-to-client ids and two
 * client-to-server ids with PayloadTypeRegistry, and a flag makes its body run only once. The
 * static helpers build a record and pass it to ServerPlayNetworking only after canSend succeeds,
 * so a player whose client has not declared the channel is skipped without an error. The clear
 * helpers reuse the same messages with empty text, zero ticks and, for the fade, the clear flag
 * set.
 */
package com.example.clocktowerlevels.net;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * CTML 网络协议（Custom Payload）。
 *
 * <p>目标：功能稳定的“VANILLA 兼容”——客户端未安装模组时，服务端不会发送这些包。
 */
public final class ClocktowerLevelsNetworking {

    /**
     * Holds only static members and nested records, so it is never instantiated.
     */
    private ClocktowerLevelsNetworking() {
    }

    /**
     * Each id joins the clocktower_levels namespace with a path. The same constant is used for
     * registration, for the canSend checks and as the return of the record's method_56479, so the
     * three always agree.
     */
    public static final class_8710.class_9154<S2CRoleRevealPayload> S2C_ROLE_REVEAL =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "role_reveal"));

    public static final class_8710.class_9154<S2CPhaseSignPayload> S2C_PHASE_SIGN =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "phase_sign"));

    public static final class_8710.class_9154<S2CDreamHudPayload> S2C_DREAM_HUD =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "dream_hud"));

    public static final class_8710.class_9154<S2CDreamFadePayload> S2C_DREAM_FADE =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "dream_fade"));

    public static final class_8710.class_9154<S2CDreamTrialHudPayload> S2C_DREAM_TRIAL_HUD =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "dream_trial_hud"));

    public static final class_8710.class_9154<S2CDreamTraderShopPayload> S2C_DREAM_TRADER_SHOP =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "dream_trader_shop"));

    public static final class_8710.class_9154<S2CMusicToastPayload> S2C_MUSIC_TOAST =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "music_toast"));

    public static final class_8710.class_9154<S2CMusicVolumeScreenPayload> S2C_MUSIC_VOLUME_SCREEN =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "music_volume_screen"));

    public static final class_8710.class_9154<S2CMusicVolumeUpdatePayload> S2C_MUSIC_VOLUME_UPDATE =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "music_volume_update"));

    /**
     * Client-to-server ids. They are registered under playC2S, not playS2C, so they are only valid
     * in that direction.
     */
    public static final class_8710.class_9154<C2SDreamTraderActionPayload> C2S_DREAM_TRADER_ACTION =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "dream_trader_action"));

    public static final class_8710.class_9154<C2SMusicVolumePayload> C2S_MUSIC_VOLUME =
            new class_8710.class_9154<>(class_2960.method_60655("clocktower_levels", "music_volume"));

    /**
     * Starts false, is set by the first call to initCommon and is never reset.
     */
    private static boolean registered;

    /**
     * Pairs every id with its record's codec. Call this before any send helper so a codec is known
     * for each payload. Later calls return at once, so each id is registered only once.
     */
    public static void initCommon() {
        if (registered) {
            return;
        }
        // The flag is set before the registrations run, so if one of them throws, a later call
        // returns early and does not retry the rest.
        registered = true;

        // S2C
        PayloadTypeRegistry.playS2C().register(S2C_ROLE_REVEAL, S2CRoleRevealPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_PHASE_SIGN, S2CPhaseSignPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_DREAM_HUD, S2CDreamHudPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_DREAM_FADE, S2CDreamFadePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_DREAM_TRIAL_HUD, S2CDreamTrialHudPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_DREAM_TRADER_SHOP, S2CDreamTraderShopPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_MUSIC_TOAST, S2CMusicToastPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_MUSIC_VOLUME_SCREEN, S2CMusicVolumeScreenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_MUSIC_VOLUME_UPDATE, S2CMusicVolumeUpdatePayload.CODEC);

        // C2S
        PayloadTypeRegistry.playC2S().register(C2S_DREAM_TRADER_ACTION, C2SDreamTraderActionPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_MUSIC_VOLUME, C2SMusicVolumePayload.CODEC);
    }

    // ---------------- S2C: Role Reveal ----------------

    public record S2CRoleRevealPayload(String category, String roleName, String description) implements class_8710 {
        /**
         * Wire layout is category, roleName and description, written as strings with length limits
         * of 64, 96 and 512. decode must read in exactly the order encode writes, because the
         * buffer holds only values and no field names.
         */
        public static final class_9139<class_9129, S2CRoleRevealPayload> CODEC = new class_9139<>() {
            @Override
            public S2CRoleRevealPayload decode(class_9129 buf) {
                String category = buf.method_10800(64);
                String roleName = buf.method_10800(96);
                String description = buf.method_10800(512);
                return new S2CRoleRevealPayload(category, roleName, description);
            }

            @Override
            public void encode(class_9129 buf, S2CRoleRevealPayload payload) {
                // A null field is written as the empty string, so a payload built with nulls
                // arrives on the other side as empty strings, never as null.
                buf.method_10788(payload.category == null ? "" : payload.category, 64);
                buf.method_10788(payload.roleName == null ? "" : payload.roleName, 96);
                buf.method_10788(payload.description == null ? "" : payload.description, 512);
            }
        };

        /**
         * Returns the id the codec was registered under. Fabric uses this id to choose the codec
         * when the record is sent.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return S2C_ROLE_REVEAL;
        }
    }

    /**
     * True only when the player's client has said it can receive this channel. A client without
     * the mod does not say so.
     */
    public static boolean canSendRoleReveal(class_3222 player) {
        return ServerPlayNetworking.canSend(player, S2C_ROLE_REVEAL);
    }

    /**
     * Does nothing when canSendRoleReveal is false. Null arguments are allowed because encode
     * turns them into empty strings.
     */
    public static void sendRoleReveal(class_3222 player, String category, String roleName, String description) {
        if (!canSendRoleReveal(player)) {
            return;
        }
        ServerPlayNetworking.send(player, new S2CRoleRevealPayload(category, roleName, description));
    }

    // ---------------- S2C: Phase Sign ----------------

    /**
     * Phase sign payload.
     */
    public record S2CPhaseSignPayload(String phase, int number) implements class_8710 {
        /**
         * Layout is the phase string, limited to 16, followed by number as an int. The number is
         * passed through unchanged, with no range check.
         */
        public static final class_9139<class_9129, S2CPhaseSignPayload> CODEC = new class_9139<>() {
            @Override
            public S2CPhaseSignPayload decode(class_9129 buf) {
                String phase = buf.method_10800(16);
                int number = buf.method_10816();
                return new S2CPhaseSignPayload(phase, number);
            }

            @Override
            public void encode(class_9129 buf, S2CPhaseSignPayload payload) {
                buf.method_10788(payload.phase == null ? "" : payload.phase, 16);
                buf.method_10804(payload.number);
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return S2C_PHASE_SIGN;
        }
    }

    public static boolean canSendPhaseSign(class_3222 player) {
        return ServerPlayNetworking.canSend(player, S2C_PHASE_SIGN);
    }

    public static void sendPhaseSign(class_3222 player, String phase, int number) {
        if (!canSendPhaseSign(player)) {
            return;
        }
        ServerPlayNetworking.send(player, new S2CPhaseSignPayload(phase, number));
    }

    // ---------------- S2C: Dream HUD & Effects ----------------

    public record S2CDreamHudPayload(String message, int ticks) implements class_8710 {
        /**
         * Layout is a message limited to 128, then a tick count. clearDreamEffects sends this
         * record with an empty message and 0 ticks.
         */
        public static final class_9139<class_9129, S2CDreamHudPayload> CODEC = new class_9139<>() {
            @Override
            public S2CDreamHudPayload decode(class_9129 buf) {
                String message = buf.method_10800(128);
                int ticks = buf.method_10816();
                return new S2CDreamHudPayload(message, ticks);
            }

            @Override
            public void encode(class_9129 buf, S2CDreamHudPayload payload) {
                buf.method_10788(payload.message == null ? "" : payload.message, 128);
                buf.method_10804(payload.ticks);
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return S2C_DREAM_HUD;
        }
    }

    /**
     * Carries text, fade and hold durations in ticks, and a clear flag. sendDreamFade always sends
     * clear as false, and only clearDreamEffects sends true.
     */
    public record S2CDreamFadePayload(String text, int fadeTicks, int holdTicks, boolean clear) implements class_8710 {
        public static final class_9139<class_9129, S2CDreamFadePayload> CODEC = new class_9139<>() {
            @Override
            public S2CDreamFadePayload decode(class_9129 buf) {
                String text = buf.method_10800(128);
                int fadeTicks = buf.method_10816();
                int holdTicks = buf.method_10816();
                // The boolean is read last because encode writes it after both tick counts.
                // Reordering either side would shift every later field.
                boolean clear = buf.readBoolean();
                return new S2CDreamFadePayload(text, fadeTicks, holdTicks, clear);
            }

            @Override
            public void encode(class_9129 buf, S2CDreamFadePayload payload) {
                buf.method_10788(payload.text == null ? "" : payload.text, 128);
                buf.method_10804(payload.fadeTicks);
                buf.method_10804(payload.holdTicks);
                buf.method_52964(payload.clear);
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return S2C_DREAM_FADE;
        }
    }

    /**
     * Same layout as the dream HUD record but registered under its own id, so it is checked with
     * canSend and sent apart from that record.
     */
    public record S2CDreamTrialHudPayload(String message, int ticks) implements class_8710 {
        public static final class_9139<class_9129, S2CDreamTrialHudPayload> CODEC = new class_9139<>() {
            @Override
            public S2CDreamTrialHudPayload decode(class_9129 buf) {
                String message = buf.method_10800(128);
                int ticks = buf.method_10816();
                return new S2CDreamTrialHudPayload(message, ticks);
            }

            @Override
            public void encode(class_9129 buf, S2CDreamTrialHudPayload payload) {
                buf.method_10788(payload.message == null ? "" : payload.message, 128);
                buf.method_10804(payload.ticks);
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return S2C_DREAM_TRIAL_HUD;
        }
    }

    /**
     * Builds the HUD record only after the channel check. A null message is allowed and is written
     * as an empty string.
     */
    public static void sendDreamHud(class_3222 player, String message, int ticks) {
        if (!ServerPlayNetworking.canSend(player, S2C_DREAM_HUD)) {
            return;
        }
        ServerPlayNetworking.send(player, new S2CDreamHudPayload(message, ticks));
    }

    /**
     * The clear flag is fixed to false here. For example, a fade of 20 and a hold of 60 are
     * written in that order after the text.
     */
    public static void sendDreamFade(class_3222 player, String text, int fadeTicks, int holdTicks) {
        if (!ServerPlayNetworking.canSend(player, S2C_DREAM_FADE)) {
            return;
        }
        ServerPlayNetworking.send(player, new S2CDreamFadePayload(text, fadeTicks, holdTicks, false));
    }

    /**
     * Uses the trial HUD id and its own canSend check, independent of the plain dream HUD.
     */
    public static void sendDreamTrialHud(class_3222 player, String message, int ticks) {
        if (!ServerPlayNetworking.canSend(player, S2C_DREAM_TRIAL_HUD)) {
            return;
        }
        ServerPlayNetworking.send(player, new S2CDreamTrialHudPayload(message, ticks));
    }

    /**
     * There is no separate clear message. Clearing sends an empty message with 0 ticks on the
     * trial HUD id, under the same check as sendDreamTrialHud.
     */
    public static void clearDreamTrialHud(class_3222 player) {
        if (!ServerPlayNetworking.canSend(player, S2C_DREAM_TRIAL_HUD)) {
            return;
        }
        ServerPlayNetworking.send(player, new S2CDreamTrialHudPayload("", 0));
    }

    // ---------------- S2C: Dream Trader (Shop UI) ----------------

    public record S2CDreamTraderShopPayload(int coins, int rodTier, String options) implements class_8710 {
        /**
         * Two ints, coins then rod tier, come before the options string. That string may be up to
         * 32767 long, far more than the other text fields allow.
         */
        public static final class_9139<class_9129, S2CDreamTraderShopPayload> CODEC = new class_9139<>() {
            @Override
            public S2CDreamTraderShopPayload decode(class_9129 buf) {
                int coins = buf.method_10816();
                int rodTier = buf.method_10816();
                String options = buf.method_10800(32767);
                return new S2CDreamTraderShopPayload(coins, rodTier, options);
            }

            @Override
            public void encode(class_9129 buf, S2CDreamTraderShopPayload payload) {
                buf.method_10804(payload.coins);
                buf.method_10804(payload.rodTier);
                buf.method_10788(payload.options == null ? "" : payload.options, 32767);
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return S2C_DREAM_TRADER_SHOP;
        }
    }

    /**
     * optionsLine is mapped from null to an empty string here as well as in encode, so a record
     * built by this helper never holds null options.
     */
    public static void sendDreamTraderShop(class_3222 player, int coins, int rodTier, String optionsLine) {
        if (!ServerPlayNetworking.canSend(player, S2C_DREAM_TRADER_SHOP)) {
            return;
        }
        ServerPlayNetworking.send(player, new S2CDreamTraderShopPayload(coins, rodTier, optionsLine == null ? "" : optionsLine));
    }

    // ---------------- Dream Music (Toast & Volume) ----------------

    public record S2CMusicToastPayload(String title, int ticks) implements class_8710 {
        /**
         * Layout is a title limited to 128, followed by a tick count.
         */
        public static final class_9139<class_9129, S2CMusicToastPayload> CODEC = new class_9139<>() {
            @Override
            public S2CMusicToastPayload decode(class_9129 buf) {
                String title = buf.method_10800(128);
                int ticks = buf.method_10816();
                return new S2CMusicToastPayload(title, ticks);
            }

            @Override
            public void encode(class_9129 buf, S2CMusicToastPayload payload) {
                buf.method_10788(payload.title == null ? "" : payload.title, 128);
                buf.method_10804(payload.ticks);
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return S2C_MUSIC_TOAST;
        }
    }

    /**
     * encode clamps the percentage to 0..100, so 150 is written as 100 and -5 as 0. decode keeps
     * whatever value was written.
     */
    public record S2CMusicVolumeScreenPayload(int currentPercent) implements class_8710 {
        public static final class_9139<class_9129, S2CMusicVolumeScreenPayload> CODEC = new class_9139<>() {
            @Override
            public S2CMusicVolumeScreenPayload decode(class_9129 buf) {
                int percent = buf.method_10816();
                return new S2CMusicVolumeScreenPayload(percent);
            }

            @Override
            public void encode(class_9129 buf, S2CMusicVolumeScreenPayload payload) {
                buf.method_10804(Math.max(0, Math.min(100, payload.currentPercent)));
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return S2C_MUSIC_VOLUME_SCREEN;
        }
    }

    /**
     * A single clamped int, the same as the screen payload, but under a separate id so each is
     * checked and registered on its own.
     */
    public record S2CMusicVolumeUpdatePayload(int currentPercent) implements class_8710 {
        public static final class_9139<class_9129, S2CMusicVolumeUpdatePayload> CODEC = new class_9139<>() {
            @Override
            public S2CMusicVolumeUpdatePayload decode(class_9129 buf) {
                int percent = buf.method_10816();
                return new S2CMusicVolumeUpdatePayload(percent);
            }

            @Override
            public void encode(class_9129 buf, S2CMusicVolumeUpdatePayload payload) {
                buf.method_10804(Math.max(0, Math.min(100, payload.currentPercent)));
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return S2C_MUSIC_VOLUME_UPDATE;
        }
    }

    /**
     * title is changed from null to an empty string before the record is built, so the record
     * itself holds no null.
     */
    public static void sendMusicToast(class_3222 player, String title, int ticks) {
        if (!ServerPlayNetworking.canSend(player, S2C_MUSIC_TOAST)) {
            return;
        }
        ServerPlayNetworking.send(player, new S2CMusicToastPayload(title == null ? "" : title, ticks));
    }

    /**
     * The clamp is applied here as well as in encode, so the record given to send already holds a
     * value in 0..100. For example, 120 is stored as 100.
     */
    public static void sendMusicVolumeScreen(class_3222 player, int currentPercent) {
        if (!ServerPlayNetworking.canSend(player, S2C_MUSIC_VOLUME_SCREEN)) {
            return;
        }
        ServerPlayNetworking.send(player, new S2CMusicVolumeScreenPayload(Math.max(0, Math.min(100, currentPercent))));
    }

    /**
     * Same clamp as sendMusicVolumeScreen. The record built here already holds a value in 0..100.
     */
    public static void sendMusicVolumeUpdate(class_3222 player, int currentPercent) {
        if (!ServerPlayNetworking.canSend(player, S2C_MUSIC_VOLUME_UPDATE)) {
            return;
        }
        ServerPlayNetworking.send(player, new S2CMusicVolumeUpdatePayload(Math.max(0, Math.min(100, currentPercent))));
    }

    /**
     * Resets all three dream overlays. Each message is sent only if its own channel passes
     * canSend, so a player who fails one check still receives the others. The fade reset carries
     * empty text, zero durations and clear set to true.
     */
    public static void clearDreamEffects(class_3222 player) {
        if (ServerPlayNetworking.canSend(player, S2C_DREAM_HUD)) {
            ServerPlayNetworking.send(player, new S2CDreamHudPayload("", 0));
        }
        if (ServerPlayNetworking.canSend(player, S2C_DREAM_FADE)) {
            ServerPlayNetworking.send(player, new S2CDreamFadePayload("", 0, 0, true));
        }
        // Delegates to clearDreamTrialHud, which runs its own canSend check.
        clearDreamTrialHud(player);
    }

    // ---------------- C2S: Dream Trader Action ----------------

    public record C2SDreamTraderActionPayload(String action, String argument) implements class_8710 {
        /**
         * Layout is action, limited to 32, then argument, limited to 128. Null values are written
         * as empty strings by encode.
         */
        public static final class_9139<class_9129, C2SDreamTraderActionPayload> CODEC = new class_9139<>() {
            @Override
            public C2SDreamTraderActionPayload decode(class_9129 buf) {
                String action = buf.method_10800(32);
                String argument = buf.method_10800(128);
                return new C2SDreamTraderActionPayload(action, argument);
            }

            @Override
            public void encode(class_9129 buf, C2SDreamTraderActionPayload payload) {
                buf.method_10788(payload.action == null ? "" : payload.action, 32);
                buf.method_10788(payload.argument == null ? "" : payload.argument, 128);
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return C2S_DREAM_TRADER_ACTION;
        }
    }

    /**
     * Carries a volume percentage from client to server. encode clamps it to 0..100 before
     * writing, so 250 is written as 100.
     */
    public record C2SMusicVolumePayload(int percent) implements class_8710 {
        public static final class_9139<class_9129, C2SMusicVolumePayload> CODEC = new class_9139<>() {
            @Override
            public C2SMusicVolumePayload decode(class_9129 buf) {
                return new C2SMusicVolumePayload(buf.method_10816());
            }

            @Override
            public void encode(class_9129 buf, C2SMusicVolumePayload payload) {
                buf.method_10804(Math.max(0, Math.min(100, payload.percent)));
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return C2S_MUSIC_VOLUME;
        }
    }
}
