/*
 * Static entry points for other mods; each method forwards its arguments unchanged to
 * ClocktowerCosmeticsMod, except that a null grant reason is replaced.
 */
package com.example.clocktowercosmetics.api;

import com.example.clocktowercosmetics.ClocktowerCosmeticsMod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Small integration surface for gameplay mods.
 */
public final class ClocktowerCosmeticsApi {
    /**
     * Private so the class is used only through its static methods.
     */
    private ClocktowerCosmeticsApi() {
    }

    public static void grantGold(MinecraftServer server, UUID uuid, int amount, String reason) {
        // A null reason becomes "game", so the mod always receives a reason string.
        ClocktowerCosmeticsMod.grantGold(server, uuid, amount, reason == null ? "game" : reason);
    }

    public static void setPetsSuppressed(MinecraftServer server, UUID uuid, boolean suppressed) {
        ClocktowerCosmeticsMod.setPetsSuppressed(server, uuid, suppressed);
    }

    public static void clearPetSelection(MinecraftServer server, UUID uuid) {
        ClocktowerCosmeticsMod.clearPetSelection(server, uuid);
    }
}
