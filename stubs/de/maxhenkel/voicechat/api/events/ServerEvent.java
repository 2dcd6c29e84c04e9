// Stand-in for de.maxhenkel.voicechat.api.events.ServerEvent: an event on the voice chat server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class ServerEvent extends Event {
    private final VoicechatServerApi api;

    public ServerEvent(VoicechatServerApi api, boolean cancellable) {
        super(cancellable);
        this.api = api;
    }

    public VoicechatServerApi getVoicechat() { return api; }
}
