/*
 * Client setup for the cosmetics shop: it registers a built-in asset pack, a U key that asks the
 * server for the shop profile, and receivers for shop notices and profiles. pendingOpen links a
 * key press to the next profile reply, which opens ShopScreen. lastProfile keeps the newest
 * profile for other code.
 */
package com.example.clocktowercosmetics.client;

import com.example.clocktowercosmetics.ClocktowerCosmeticsMod;
import com.example.clocktowercosmetics.net.ClocktowerCosmeticsNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class ClocktowerCosmeticsClient implements ClientModInitializer {
    private static class_304 openShopKey;
    private static boolean pendingOpen = false;
    /**
     * Empty until the first S2C_SHOP_PROFILE reply, then replaced by each reply's profile.
     */
    private static class_2487 lastProfile = new class_2487();

    public static class_2487 lastProfile() {
        return lastProfile;
    }

    private static void registerBuiltinAssetsPack() {
        FabricLoader loader = FabricLoader.getInstance();
        // Looks the mod up under "clocktower_cosmetics" first and falls back to "clocktower"; if
        // neither is loaded, no pack is registered and nothing is logged.
        loader.getModContainer("clocktower_cosmetics")
                .or(() -> loader.getModContainer("clocktower"))
                .ifPresent(mod -> {
                    boolean registered = ResourceManagerHelper.registerBuiltinResourcePack(
                            class_2960.method_60655("clocktower_cosmetics", "cosmetics_assets"),
                            mod,
                            class_2561.method_43470("Clocktower Cosmetics Assets"),
                            ResourcePackActivationType.DEFAULT_ENABLED
                    );
                    // A failed registration only logs a warning; setup carries on without the
                    // pack.
                    if (!registered) {
                        ClocktowerCosmeticsMod.LOGGER.warn("Could not register Clocktower Cosmetics built-in resource pack");
                    }
                });
    }

    @Override
    public void onInitializeClient() {
        registerBuiltinAssetsPack();

        openShopKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.clocktower_cosmetics.open_shop",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_U,
                "category.clocktower_cosmetics"
        ));

        // A notice goes into an open ShopScreen, otherwise into the player's chat; with neither a
        // shop screen nor a player it is dropped.
        ClientPlayNetworking.registerGlobalReceiver(ClocktowerCosmeticsNetworking.S2C_SHOP_NOTICE, (payload, context) -> context.client().execute(() -> {
            class_310 client = context.client();
            class_437 current = client.field_1755;
            if (current instanceof ShopScreen screen) {
                screen.addNotice(payload.message());
            } else if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(payload.message()), false);
            }
        }));

        ClientPlayNetworking.registerGlobalReceiver(ClocktowerCosmeticsNetworking.S2C_SHOP_PROFILE, (payload, context) -> context.client().execute(() -> {
            // Stored before the screen checks, so lastProfile() reflects the latest reply even
            // when no screen is opened.
            lastProfile = payload.profile();
            class_310 client = context.client();
            class_437 current = client.field_1755;
            if (current instanceof ShopScreen screen) {
                screen.applyProfile(lastProfile);
            } else if (pendingOpen && client.field_1755 == null) {
                pendingOpen = false;
                client.method_1507(new ShopScreen(lastProfile));
            }
        }));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Unlike the grimoire keys, every queued press is drained in the same tick, and
            // presses made while there is no player or while a screen is open are discarded.
            while (openShopKey.method_1436()) {
                if (client.field_1724 == null) {
                    continue;
                }
                if (client.field_1755 != null) {
                    continue;
                }
                pendingOpen = true;
                ClientPlayNetworking.send(new ClocktowerCosmeticsNetworking.C2SRequestShopPayload());
            }
        });
    }
}
