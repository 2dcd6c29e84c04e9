// Stand-in for de.maxhenkel.voicechat.api.VoicechatApi: the API handed to plugins.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {
    OpusEncoder createEncoder();

    VolumeCategory.Builder volumeCategoryBuilder();

    void registerVolumeCategory(VolumeCategory category);

    void unregisterVolumeCategory(String categoryId);
}
