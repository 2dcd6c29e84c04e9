/*
 * Registers two client keys that ask the server for data and open a screen once the reply arrives,
 * and keeps a local copy of the player's grimoire in step with the server. G sends a grimoire
 * request and sets pendingOpen. The S2C_GRIMOIRE receiver then either feeds the already open
 * GrimoireScreen or opens a new one. J does the same with the public state and
 * PlayerGrimoireScreen. Each public reply can also seed the local grimoire from its own_journal
 * entry before the player screen is built.
 */
package com.example.client;

import com.example.net.ClocktowerNetworking;
import com.example.screen.GrimoireScreen;
import com.example.screen.PlayerGrimoireScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2487;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public class ClocktowerGrimoireClient implements ClientModInitializer {
    private static class_304 openKey;
    private static class_304 playerKey;
    /**
     * Set by a key press and cleared only when a reply actually opens the screen; if another
     * screen is open when the reply arrives, the flag stays set for a later reply.
     */
    private static boolean pendingOpen = false;
    private static boolean pendingOpenPlayer = false;

    /**
     * Starts as a fresh tag, so the getter never returns null.
     */
    private static class_2487 localPlayerGrimoire = new class_2487();

    public static class_304 getOpenKeyBinding() {
        return openKey;
    }

    public static class_304 getPlayerKeyBinding() {
        return playerKey;
    }

    public static class_2487 getLocalPlayerGrimoire() {
        return localPlayerGrimoire;
    }

    public static void setLocalPlayerGrimoire(class_2487 nbt) {
        // Null is turned into a new tag, and every set is pushed to the server, so callers need
        // not sync separately.
        localPlayerGrimoire = nbt == null ? new class_2487() : nbt.method_10553();
        syncLocalPlayerGrimoireToServer();
    }

    /**
     * Null or empty server data is ignored, so a server reply can fill in the local grimoire but
     * never blank it.
     */
    public static void applyServerPlayerJournal(class_2487 nbt) {
        if (nbt == null || nbt.method_33133()) {
            return;
        }
        // Keep the client-local grimoire if it already has a players list.
        if (!localPlayerGrimoire.method_33133() && localPlayerGrimoire.method_10573("players", 10)) {
            return;
        }
        localPlayerGrimoire = nbt.method_10553();
    }

    public static void syncLocalPlayerGrimoireToServer() {
        try {
            class_310 client = class_310.method_1551();
            // Returns quietly when there is no client, player or connection (for example before
            // joining a world); any exception from sending is swallowed.
            if (client == null || client.field_1724 == null || client.method_1562() == null) {
                return;
            }
            ClientPlayNetworking.send(new ClocktowerNetworking.C2SPlayerJournalSyncPayload(localPlayerGrimoire.method_10553()));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onInitializeClient() {
        openKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.clocktower_grimoire.open",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_G,
                "category.clocktower_grimoire"
        ));

        playerKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.clocktower_grimoire.player_open",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_J,
                "category.clocktower_grimoire"
        ));

        // Runs on the client thread via execute. An open GrimoireScreen takes the data in place;
        // otherwise a screen opens only for a pending request and only when no other screen is
        // showing.
        ClientPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.S2C_GRIMOIRE, (payload, context) -> context.client().execute(() -> {
            class_310 client = context.client();
            class_437 current = client.field_1755;

            if (current instanceof GrimoireScreen screen) {
                screen.applyServerGrimoire(payload.grimoire());
                return;
            }

            if (pendingOpen && client.field_1755 == null) {
                pendingOpen = false;
                client.method_1507(new GrimoireScreen(payload.grimoire()));
            }
        }));

        ClientPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.S2C_PUBLIC, (payload, context) -> context.client().execute(() -> {
            class_310 client = context.client();
            // A null state becomes an empty tag, so the later key lookups and the screen never
            // receive null.
            class_2487 publicState = payload.state() == null ? new class_2487() : payload.state().method_10553();

            // Applied before the screen checks so a newly built PlayerGrimoireScreen gets the
            // journal from this same reply.
            if (publicState.method_10573("own_journal", 10)) {
                applyServerPlayerJournal(publicState.method_10562("own_journal"));
            }

            class_437 current = client.field_1755;
            if (current instanceof PlayerGrimoireScreen screen) {
                screen.applyPublicState(publicState);
                return;
            }

            if (pendingOpenPlayer && client.field_1755 == null) {
                pendingOpenPlayer = false;
                client.method_1507(new PlayerGrimoireScreen(getLocalPlayerGrimoire(), publicState));
            }
        }));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each loop pass consumes one queued press. The press is read before the player check,
            // so with no player one press is used up and the rest wait for a later tick.
            while (openKey.method_1436() && client.field_1724 != null) {
                class_437 current = client.field_1755;
                // While a GrimoireScreen is showing, G calls its method_25419 instead of sending
                // another request.
                if (current instanceof GrimoireScreen screen) {
                    screen.method_25419();
                    continue;
                }

                // Any other open screen swallows the press without a request.
                if (client.field_1755 != null) {
                    continue;
                }

                pendingOpen = true;
                ClientPlayNetworking.send(new ClocktowerNetworking.C2SRequestGrimoirePayload());
            }

            // J has no branch for its own screen, so with PlayerGrimoireScreen open the press is
            // simply dropped.
            while (playerKey.method_1436() && client.field_1724 != null) {
                if (client.field_1755 != null) {
                    continue;
                }

                pendingOpenPlayer = true;
                ClientPlayNetworking.send(new ClocktowerNetworking.C2SRequestPublicPayload());
            }
        });
    }
}
