// Stand-in for Fabric API's PayloadTypeRegistry: the payload id -> packet codec table of one direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>("play C2S");
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>("play S2C");

    private final String side;
    private final Map<String, class_9139<?, ?>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry(String side) {
        this.side = side;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    /**
     * Returns nothing, where Fabric returns the registered type-and-codec pair; a duplicate id
     * throws in both.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        String key = id.id().toString();
        if (codecs.containsKey(key)) {
            throw new IllegalArgumentException("Packet type " + key + " is already registered (" + side + ")");
        }
        codecs.put(key, codec);
    }

    public boolean standinHas(class_8710.class_9154<?> id) {
        return codecs.containsKey(id.id().toString());
    }

    // Encodes the payload with its registered codec into a fresh buffer and decodes it again, as the wire would.
    @SuppressWarnings("unchecked")
    public class_8710 standinRoundTrip(class_8710 payload) {
        String key = payload.method_56479().id().toString();
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) codecs.get(key);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + key + " is not registered (" + side + ")");
        }
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        class_8710 decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + key + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
        }
        return decoded;
    }
}
