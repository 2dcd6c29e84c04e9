/*
 * Declares the five custom packet types the cosmetics shop exchanges, each keyed by an identifier
 * in the clocktower_cosmetics namespace. Three go from client to server (shop request, cosmetic
 * selection, pet rename) and two go from server to client (profile compound, text notice).
 * initCommon registers every type with its codec in Fabric's payload registry. Each payload record
 * returns its own type constant from method_56479, which ties the record to the id its codec was
 * registered under.
 */
package com.example.clocktowercosmetics.net;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClocktowerCosmeticsNetworking {
    private ClocktowerCosmeticsNetworking() {}

    public static final class_8710.class_9154<C2SRequestShopPayload> C2S_REQUEST_SHOP = new class_8710.class_9154<>(
            class_2960.method_60655("clocktower_cosmetics", "request_shop")
    );
    public static final class_8710.class_9154<C2SSelectCosmeticPayload> C2S_SELECT_COSMETIC = new class_8710.class_9154<>(
            class_2960.method_60655("clocktower_cosmetics", "select_cosmetic")
    );
    public static final class_8710.class_9154<C2SRenamePetPayload> C2S_RENAME_PET = new class_8710.class_9154<>(
            class_2960.method_60655("clocktower_cosmetics", "rename_pet")
    );
    public static final class_8710.class_9154<S2CShopProfilePayload> S2C_SHOP_PROFILE = new class_8710.class_9154<>(
            class_2960.method_60655("clocktower_cosmetics", "shop_profile")
    );
    public static final class_8710.class_9154<S2CShopNoticePayload> S2C_SHOP_NOTICE = new class_8710.class_9154<>(
            class_2960.method_60655("clocktower_cosmetics", "shop_notice")
    );

    /**
     * Each call pairs one type id with its codec for the play phase, in the direction its registry
     * name states. The three C2S ids and the two S2C ids go into separate registries.
     */
    public static void initCommon() {
        PayloadTypeRegistry.playC2S().register(C2S_REQUEST_SHOP, C2SRequestShopPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_SELECT_COSMETIC, C2SSelectCosmeticPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(C2S_RENAME_PET, C2SRenamePetPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_SHOP_PROFILE, S2CShopProfilePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(S2C_SHOP_NOTICE, S2CShopNoticePayload.CODEC);
    }

    public record C2SRequestShopPayload() implements class_8710 {
        /**
         * The payload has no fields, so the codec always decodes to this one prebuilt instance and
         * writes no bytes.
         */
        public static final class_9139<class_9129, C2SRequestShopPayload> CODEC = class_9139.method_56431(new C2SRequestShopPayload());
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_REQUEST_SHOP; }
    }

    public record C2SSelectCosmeticPayload(String category, String cosmeticId) implements class_8710 {
        public static final class_9139<class_9129, C2SSelectCosmeticPayload> CODEC = new class_9139<>() {
            // Reads the two strings in the same order encode writes them. Decoding caps the
            // category at 32 characters and the cosmetic id at 128. encode writes without these
            // caps, so an over-long value only fails when it is read on the receiving side.
            @Override public C2SSelectCosmeticPayload decode(class_9129 buf) {
                return new C2SSelectCosmeticPayload(buf.method_10800(32), buf.method_10800(128));
            }
            @Override public void encode(class_9129 buf, C2SSelectCosmeticPayload value) {
                buf.method_10814(value.category);
                buf.method_10814(value.cosmeticId);
            }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_SELECT_COSMETIC; }
    }

    public record C2SRenamePetPayload(String name) implements class_8710 {
        public static final class_9139<class_9129, C2SRenamePetPayload> CODEC = new class_9139<>() {
            @Override public C2SRenamePetPayload decode(class_9129 buf) {
                // Pet names longer than 32 characters fail to decode.
                return new C2SRenamePetPayload(buf.method_10800(32));
            }
            @Override public void encode(class_9129 buf, C2SRenamePetPayload value) {
                buf.method_10814(value.name);
            }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return C2S_RENAME_PET; }
    }

    public record S2CShopProfilePayload(class_2487 profile) implements class_8710 {
        public static final class_9139<class_9129, S2CShopProfilePayload> CODEC = new class_9139<>() {
            @Override public S2CShopProfilePayload decode(class_9129 buf) {
                // method_10798 may yield null here, and an empty compound replaces it so the
                // profile field is never null for the handlers.
                class_2487 nbt = buf.method_10798();
                return new S2CShopProfilePayload(nbt == null ? new class_2487() : nbt);
            }
            @Override public void encode(class_9129 buf, S2CShopProfilePayload value) {
                buf.method_10794(value.profile);
            }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return S2C_SHOP_PROFILE; }
    }

    public record S2CShopNoticePayload(String message) implements class_8710 {
        public static final class_9139<class_9129, S2CShopNoticePayload> CODEC = new class_9139<>() {
            @Override public S2CShopNoticePayload decode(class_9129 buf) {
                // Notices longer than 160 characters fail to decode on the receiving side.
                return new S2CShopNoticePayload(buf.method_10800(160));
            }
            @Override public void encode(class_9129 buf, S2CShopNoticePayload value) {
                buf.method_10814(value.message);
            }
        };
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return S2C_SHOP_NOTICE; }
    }
}
