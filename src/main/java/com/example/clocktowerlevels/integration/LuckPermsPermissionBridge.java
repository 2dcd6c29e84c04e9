package com.example.clocktowerlevels.integration;

import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.util.Tristate;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

/** Permission checks through LuckPerms' API, falling back to vanilla permission levels when LuckPerms has no answer. */
public final class LuckPermsPermissionBridge {
    private LuckPermsPermissionBridge() {
    }

    /** A player source asks LuckPerms; no answer (or no LuckPerms) and non-player sources (the console) use the permission level. */
    public static boolean has(class_2168 source, String node, int fallbackLevel) {
        class_3222 player = source.method_44023();
        if (player != null) {
            Boolean answer = lookup(player.method_5667(), node);
            if (answer != null) return answer;
        }
        return source.method_9259(fallbackLevel);
    }

    /** LuckPerms' answer for the player; no answer (or no LuckPerms) uses permission level 2, as the commands do. */
    public static boolean has(class_3222 player, String node) {
        if (player == null) return false;
        Boolean answer = lookup(player.method_5667(), node);
        return answer != null ? answer : player.method_64475(2);
    }

    /** TRUE/FALSE from LuckPerms, or null when it is not loaded, the user is not cached or the node is undefined. */
    private static Boolean lookup(UUID uuid, String node) {
        try {
            User user = LuckPermsProvider.get().getUserManager().getUser(uuid);
            if (user == null) return null;
            Tristate result = user.getCachedData().getPermissionData().checkPermission(node);
            if (result == Tristate.TRUE) return Boolean.TRUE;
            if (result == Tristate.FALSE) return Boolean.FALSE;
            return null;
        } catch (Throwable t) {
            // LuckPerms absent: get() throws IllegalStateException, or its classes are missing (NoClassDefFoundError).
            return null;
        }
    }
}
