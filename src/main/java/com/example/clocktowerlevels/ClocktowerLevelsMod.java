/*
 * Sets up the mod once, when the loader calls onInitialize. The cosmetics and achievements
 * registries are bootstrapped first. Networking, commands, event handlers and tick trackers then
 * each register through a static call, in the order written. A hook added at the end turns off a
 * gamerule whenever a server starts. The shared LOGGER brackets the sequence with an initialising
 * line and a ready line.
 */
package com.example.clocktowerlevels;

import com.example.clocktowerlevels.achievements.AchievementsRegistry;
import com.example.clocktowerlevels.commands.AchievementsCommand;
import com.example.clocktowerlevels.commands.LevelCommand;
import com.example.clocktowerlevels.commands.PlayerLevelCommand;
import com.example.clocktowerlevels.commands.TitleCommand;
import com.example.clocktowerlevels.cosmetics.CosmeticsRegistry;
import com.example.clocktowerlevels.events.LobbyDamageProtection;
import com.example.clocktowerlevels.events.PlayerConnectionHandler;
import com.example.clocktowerlevels.events.PlayerRespawnHandler;
import com.example.clocktowerlevels.events.RecoveryHandler;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clocktower Levels — server mod entry point.
 */
public final class ClocktowerLevelsMod implements ModInitializer {

    /**
     * Used as the logger's name and as the bracketed prefix of every log line written by this
     * class.
     */
    public static final String MOD_ID = "clocktower_levels";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("[{}] initialising", MOD_ID);

        // Both bootstraps run before any of the register calls below, so they come first in the
        // startup order.
        CosmeticsRegistry.bootstrap();
        AchievementsRegistry.bootstrap();

        // Common network payloads.
        com.example.clocktowerlevels.net.ClocktowerLevelsNetworking.initCommon();
        com.example.clocktowerlevels.storyteller.TimedListeningManager.register();
        com.example.clocktowerlevels.storyteller.StorytellerCommands.register();
        // Player-side content submissions.
        com.example.clocktowerlevels.content.CustomContentManager.register();
        com.example.clocktowerlevels.content.ContentCommands.register();

        PlayerConnectionHandler.register();
        PlayerRespawnHandler.register();
        RecoveryHandler.register();
        LobbyDamageProtection.register();
        LevelCommand.register();
        PlayerLevelCommand.register();
        AchievementsCommand.register();
        TitleCommand.register();
        com.example.clocktowerlevels.script.ScriptCommand.register();
        com.example.clocktowerlevels.achievements.ParkourChallengeTracker.register();
        com.example.clocktowerlevels.game.night.NightEffectsTracker.register();
        com.example.clocktowerlevels.leaderboard.LeaderboardTracker.register();

        // Dream world + music.
        com.example.clocktowerlevels.dream.DreamWorldManager.register();
        com.example.clocktowerlevels.music.DreamMusicManager.register();
        com.example.clocktowerlevels.music.DreamMusicVolumeItem.register();

        com.example.clocktowerlevels.feedback.PlayerFeedback.registerTick();
        // Server-tick dispatcher for delayed function calls.
        com.example.clocktowerlevels.feedback.DelayedTasks.register();

        com.example.clocktowerlevels.game.flow.FlowOrchestrator.register();

        com.example.clocktowerlevels.game.maps.DynamicAutoroomTracker.register();
        com.example.clocktowerlevels.script.ScriptVoteManager.register();
        com.example.clocktowerlevels.dream.display.DreamDisplayManager.register();

        // Mute vanilla advancement announcements in chat via the gamerule.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The lambda runs each time a server starts, not at mod load, because it reads the
            // rule from the running server passed to it.
            try {
                var rule = server.method_3767().method_20746(net.minecraft.class_1928.field_19409);
                ((net.minecraft.class_1928.class_4310) (Object) rule).method_20758(false, server);
            } catch (Throwable t) {
                // Catching Throwable keeps any failure here, errors included, from escaping the
                // start hook; the server carries on and only this warning is logged.
                LOGGER.warn("[{}] failed to disable vanilla advancement announcements: {}", MOD_ID, t.toString());
            }
        });

        // Reached only if every registration above returned normally, because an exception from
        // any of them leaves onInitialize before this line.
        LOGGER.info("[{}] ready", MOD_ID);
    }
}
