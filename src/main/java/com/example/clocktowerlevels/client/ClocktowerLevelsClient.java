/*
 * Registers a receiver for each server-to-client payload listed here, and two HUD render
 * callbacks. Each receiver only schedules its work on the client through context.client().execute.
 * That work either replaces the current screen (role reveal, trader shop, volume) or updates
 * static state in DayNightSignOverlay, DreamOverlayRenderer or DreamMusicClientVolume. The two
 * render callbacks then read that state on every HUD frame. Because the overlays keep their state
 * in static fields, a later payload of the same kind simply overwrites the earlier one.
 */
package com.example.clocktowerlevels.client;

import com.example.clocktowerlevels.music.DreamMusicClientVolume;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;

/**
 * Client-side hooks and overlays.
 */
public final class ClocktowerLevelsClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Opens the role reveal screen with the category, role name and description from the
        // payload, replacing whatever screen is open.
        ClientPlayNetworking.registerGlobalReceiver(ClocktowerLevelsNetworking.S2C_ROLE_REVEAL,
                (payload, context) -> context.client().execute(() ->
                        class_310.method_1551().method_1507(new RoleRevealScreen(
                                payload.category(), payload.roleName(), payload.description()))));

        // The phase and number go straight to the sign overlay, which treats a blank or "clear"
        // phase as removing the sign.
        ClientPlayNetworking.registerGlobalReceiver(ClocktowerLevelsNetworking.S2C_PHASE_SIGN,
                (payload, context) -> context.client().execute(() ->
                        DayNightSignOverlay.set(payload.phase(), payload.number())));

        // Shows the corner dream HUD message for the payload's tick count; a blank message or zero
        // ticks hides it instead.
        ClientPlayNetworking.registerGlobalReceiver(ClocktowerLevelsNetworking.S2C_DREAM_HUD,
                (payload, context) -> context.client().execute(() ->
                        DreamOverlayRenderer.showHud(payload.message(), payload.ticks())));

        ClientPlayNetworking.registerGlobalReceiver(ClocktowerLevelsNetworking.S2C_DREAM_FADE,
                (payload, context) -> context.client().execute(() -> {
                    // A clear payload wipes every dream overlay at once, including the HUD, trial
                    // message and music toast, not only the fade.
                    if (payload.clear()) {
                        DreamOverlayRenderer.clear();
                    } else {
                        DreamOverlayRenderer.startFade(payload.text(), payload.fadeTicks(), payload.holdTicks());
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(ClocktowerLevelsNetworking.S2C_DREAM_TRIAL_HUD,
                (payload, context) -> context.client().execute(() ->
                        DreamOverlayRenderer.showTrialHud(payload.message(), payload.ticks())));

        // The coin count, rod tier and options all come from the server in one payload and open
        // the trader screen.
        ClientPlayNetworking.registerGlobalReceiver(ClocktowerLevelsNetworking.S2C_DREAM_TRADER_SHOP,
                (payload, context) -> context.client().execute(() ->
                        class_310.method_1551().method_1507(new DreamTraderScreen(payload.coins(), payload.rodTier(), payload.options()))));

        ClientPlayNetworking.registerGlobalReceiver(ClocktowerLevelsNetworking.S2C_MUSIC_TOAST,
                (payload, context) -> context.client().execute(() ->
                        DreamOverlayRenderer.showMusicToast(payload.title(), payload.ticks())));

        // The payload's percent goes into the volume screen's constructor, which skips storing it
        // when it is negative.
        ClientPlayNetworking.registerGlobalReceiver(ClocktowerLevelsNetworking.S2C_MUSIC_VOLUME_SCREEN,
                (payload, context) -> context.client().execute(() ->
                        class_310.method_1551().method_1507(new BotcMusicVolumeScreen(payload.currentPercent()))));
        // Sets the local volume directly, without opening a screen, and without the negative-value
        // check the volume screen applies.
        ClientPlayNetworking.registerGlobalReceiver(ClocktowerLevelsNetworking.S2C_MUSIC_VOLUME_UPDATE,
                (payload, context) -> context.client().execute(() ->
                        DreamMusicClientVolume.setLocalVolumePercent(payload.currentPercent())));

        // Both callbacks use the same signature (draw context and tick counter), so the method
        // references fit directly.
        HudRenderCallback.EVENT.register(DayNightSignOverlay::render);

        // Registered last so the dream overlays are drawn on top of the sign.
        HudRenderCallback.EVENT.register(DreamOverlayRenderer::render);
    }
}
