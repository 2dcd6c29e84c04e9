/*
 * Sets up the dream module once at startup by loading its config and then registering each
 * subsystem in turn, and logs a line when it is done.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.dream.arena.NightmareArenaManager;
import com.example.clocktowerlevels.dream.command.DreamCommandRegistration;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.dream.trial.TrialManager;

public final class DreamWorldManager {
    private DreamWorldManager() {
    }

    public static void register() {
        // Load the config before registering the rest of the module.
        DreamWorldConfig.get();
        DreamInventoryGuard.register();
        DreamSleepController.register();
        DreamCommandRegistration.register();
        TrialManager.register();
        NightmareArenaManager.register();
        // Each call adds another use-entity listener, so register must run only once or a single
        // use would sell twice.
        DreamTrader.register();
        DreamTraderManager.register();
        DreamFishermanManager.register();
        DreamDamageProtection.register();
        ClocktowerLevelsMod.LOGGER.info("[{}] Dream World module ready", "clocktower_levels");
    }
}
