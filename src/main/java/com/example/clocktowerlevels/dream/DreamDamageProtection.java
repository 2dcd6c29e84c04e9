/*
 * Adds a damage filter that decides whether a player in the Dream may take damage. Non-players and
 * players outside the Dream are never blocked here; for players in the Dream, the nightmare arena
 * decides using the damage amount.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.dream.arena.NightmareArenaManager;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_3222;

/**
 * Blocks player damage while in the Dream unless the nightmare arena allows it.
 */
public final class DreamDamageProtection {

    private DreamDamageProtection() {
    }

    public static void register() {
        // Returning false from this callback cancels the damage, and returning true lets it
        // through.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!(entity instanceof class_3222 player)) {
                return true;
            }
            if (!DreamTeleportManager.isInDream(player)) {
                return true;
            }
            return NightmareArenaManager.shouldAllowArenaDamage(player, amount);
        });
    }
}
