// Stand-in for de.maxhenkel.voicechat.api.VoicechatPlugin: a Simple Voice Chat plugin (the "voicechat" entrypoint).
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) { }

    default void registerEvents(EventRegistration registration) { }
}
