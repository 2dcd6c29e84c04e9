// Stand-in for de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel: audio sent to chosen connections regardless of position.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StaticAudioChannel extends AudioChannel {
    private final List<VoicechatConnection> targets = new ArrayList<>();
    private boolean bypassGroupIsolation;

    public StaticAudioChannel(UUID id) { super(id); }

    public void addTarget(VoicechatConnection connection) { if (!targets.contains(connection)) targets.add(connection); }
    public void removeTarget(VoicechatConnection connection) { targets.remove(connection); }
    public void clearTargets() { targets.clear(); }
    public boolean isTargeting(VoicechatConnection connection) { return targets.contains(connection); }
    public void setBypassGroupIsolation(boolean bypass) { this.bypassGroupIsolation = bypass; }
    public boolean isBypassGroupIsolation() { return bypassGroupIsolation; }

    /** Stand-in: the current targets. */
    public List<VoicechatConnection> standinTargets() { return List.copyOf(targets); }
}
