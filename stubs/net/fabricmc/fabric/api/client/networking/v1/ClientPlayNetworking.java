// Stand-in for Fabric API's ClientPlayNetworking: client receivers, and C2S sends run through the server receivers.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    /**
     * True when a server receiver is registered here, not when the server has declared the channel
     * as Fabric tracks it.
     */
    public static boolean canSend(class_8710.class_9154<?> type) {
        return class_310.method_1551().standinPlayer() != null && ServerPlayNetworking.standinHasReceiver(type);
    }

    public static void send(class_8710 payload) {
        class_3222 player = class_310.method_1551().standinPlayer();
        if (player == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        // Instead of queueing the packet on a connection as Fabric does, this encodes and decodes
        // it with the C2S codec and hands the copy straight to the server receiver within this
        // call.
        class_8710 decoded = PayloadTypeRegistry.playC2S().standinRoundTrip(payload);
        ServerPlayNetworking.standinReceive(player, decoded);
    }

    public static boolean standinHasReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type.id().toString());
    }

    // An S2C payload (already decoded) for the bound player: runs the client receiver now; false when none is registered.
    @SuppressWarnings("unchecked")
    public static boolean standinReceive(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().id().toString());
        class_310 client = class_310.method_1551();
        if (handler == null || client.field_1724 == null) {
            return false;
        }
        handler.receive(payload, new ClientContext(client, client.field_1724));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();
    }

    private record ClientContext(class_310 client, class_746 player) implements Context {
    }
}
