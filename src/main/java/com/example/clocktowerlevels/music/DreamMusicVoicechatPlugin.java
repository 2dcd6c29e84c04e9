/*
 * Hooks the mod into Simple Voice Chat. The registered handlers cover server start, client music
 * receipt, timed-listening events and server stop. The started server API is kept in one shared
 * volatile field that other code reads through api().
 */
package com.example.clocktowerlevels.music;

import com.example.clocktowerlevels.storyteller.TimedListeningManager;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

public final class DreamMusicVoicechatPlugin implements VoicechatPlugin {
    /**
     * Set when the voice chat server starts and reset to null when it stops, so api() returns null
     * before start and after stop.
     */
    private static volatile VoicechatServerApi serverApi;

    @Override
    public String getPluginId() {
        return "clocktower_levels";
    }

    @Override
    public void initialize(VoicechatApi api) {
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class, DreamMusicClientVolume::onReceiveMusic);
        // Lets TimedListeningManager add its own handlers to this same registration.
        TimedListeningManager.registerVoiceEvents(registration);
        registration.registerEvent(VoicechatServerStoppedEvent.class, event -> serverApi = null);
    }

    private void onServerStarted(VoicechatServerStartedEvent event) {
        serverApi = event.getVoicechat();
        DreamMusicManager.onVoicechatReady(serverApi);
    }

    public static VoicechatServerApi api() {
        return serverApi;
    }
}
