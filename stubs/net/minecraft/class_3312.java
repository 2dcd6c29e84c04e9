// Stand-in for net.minecraft.util.UserCache (intermediary class_3312): every profile that has joined, by uuid and name.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class class_3312 {
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();

    public void standinAdd(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }

    public Optional<GameProfile> method_14512(UUID uuid) {
        return Optional.ofNullable(profiles.get(uuid));
    }

    /**
     * Names that have never joined give an empty result here, whereas the game's cache can also
     * look a name up through its profile repository.
     */
    public Optional<GameProfile> method_14515(String name) {
        return profiles.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }
}
