// Stand-in for de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent: the voice chat server is running.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class VoicechatServerStartedEvent extends ServerEvent {
    public VoicechatServerStartedEvent(VoicechatServerApi api) { super(api, false); }
}
