// Stand-in for net.minecraft.network.codec.PacketCodec (intermediary class_9139): encodes a value into a buffer and back.
package net.minecraft;

public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    // PacketCodec.unit: writes nothing, always decodes to the given value.
    static <B, V> class_9139<B, V> method_56431(V value) {
        return new class_9139<>() {
            @Override
            public V decode(B buf) {
                return value;
            }

            @Override
            public void encode(B buf, V v) {
                if (!value.equals(v)) {
                    throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'");
                }
            }
        };
    }
}
