package com.example.clocktowerlevels.storyteller;

import com.example.clocktowerlevels.integration.LuckPermsPermissionBridge;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class StorytellerPermissions {
    private StorytellerPermissions() {
    }

    /** Storyteller access granted through either Storyteller command tag. */
    public static boolean isStoryteller(class_3222 player) {
        // A source with no player fails here instead of throwing; either tag alone grants access.
        return player != null && (player.method_5752().contains("clock.storyteller") || player.method_5752().contains("clock.storyteller2"));
    }

    /** Accept either the LuckPerms permission (permission level 2 as fallback) or a Storyteller command tag. */
    public static boolean canUse(class_2168 src) {
        // The tag check is reached only when the permission check fails.
        return LuckPermsPermissionBridge.has(src, "clocktower_levels.command.storytools", 2) || isStoryteller(src.method_44023());
    }
}
