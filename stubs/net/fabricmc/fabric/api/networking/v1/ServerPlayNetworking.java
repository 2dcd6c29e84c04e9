// Stand-in for Fabric API's ServerPlayNetworking: server receivers, and S2C sends to the in-process client or printed.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import standin.Out;

public final class ServerPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        // Keyed by the id string, so a second handler for the same id gives false, as in Fabric
        // API. Unlike Fabric API, which throws when the type is not registered in
        // PayloadTypeRegistry, this stub makes no such check.
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return class_310.standinIsBound(player) && ClientPlayNetworking.standinHasReceiver(type);
    }

    public static void send(class_3222 player, class_8710 payload) {
        class_8710 decoded = PayloadTypeRegistry.playS2C().standinRoundTrip(payload);
        if (class_310.standinIsBound(player) && ClientPlayNetworking.standinReceive(decoded)) {
            return;
        }
        Out.line("[" + player.method_5477().getString() + " <- " + payload.method_56479().id() + "] " + decoded);
    }

    public static boolean standinHasReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type.id().toString());
    }

    // A C2S payload (already decoded) arriving from the client of this player: runs the server receiver now.
    @SuppressWarnings("unchecked")
    public static void standinReceive(class_3222 player, class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().id().toString());
        MinecraftServer server = MinecraftServer.standinCurrent();
        if (handler == null || server == null) {
            return;
        }
        class_3222 current = server.method_3760().method_14602(player.method_5667());
        if (current == null) {
            return;
        }
        handler.receive(payload, new ServerContext(server, current));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        class_3222 player();
    }

    private record ServerContext(MinecraftServer server, class_3222 player) implements Context {
    }
}
