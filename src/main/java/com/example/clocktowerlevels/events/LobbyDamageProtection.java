package com.example.clocktowerlevels.events;

import com.example.clocktowerlevels.dream.arena.NightmareArenaManager;
import com.example.clocktowerlevels.game.flow.GamePhase;
import com.example.clocktowerlevels.game.flow.GameState;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

/**
 * Blocks player damage in the lobby dimension, and everywhere else while the
 * game is in the lobby phase.
 *
 * <p>Players fighting in an active nightmare arena always take damage.
 */
public final class LobbyDamageProtection {

    private LobbyDamageProtection() {}

    /**
     * Returning false from ALLOW_DAMAGE cancels the hit. Entities that are not players are never
     * blocked here.
     */
    public static void register() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!(entity instanceof class_3222 player)) return true;
            // The arena check comes first, so arena fighters take damage even in the lobby
            // dimension or during the LOBBY phase.
            if (NightmareArenaManager.isArenaActive(player)) return true;

            class_5321<class_1937> currentDim = player.method_51469().method_27983();
            boolean inLobby = class_1937.field_25179.equals(currentDim);

            // Players standing in the lobby dimension never take damage.
            if (inLobby) return false;

            // Elsewhere, damage only applies once the game has left the LOBBY phase.
            return GameState.get().phase() != GamePhase.LOBBY;
        });
    }
}
