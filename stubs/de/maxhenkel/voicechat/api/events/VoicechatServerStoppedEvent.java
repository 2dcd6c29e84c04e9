// Stand-in for de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent: the voice chat server stopped.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class VoicechatServerStoppedEvent extends ServerEvent {
    public VoicechatServerStoppedEvent(VoicechatServerApi api) { super(api, false); }
}
