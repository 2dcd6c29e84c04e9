// Stand-in for net.minecraft.network.RegistryByteBuf (intermediary class_9129): a PacketByteBuf, no registry access needed.
package net.minecraft;

public class class_9129 extends class_2540 {
    public class_9129() {
    }

    public class_9129(byte[] bytes) {
        super(bytes);
    }
}
