// Stand-in for net.minecraft.network.packet.CustomPayload (intermediary class_8710): a payload that names its id.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    // CustomPayload.Id: the payload type's identifier.
    record class_9154<T extends class_8710>(class_2960 id) {
        @Override
        public String toString() {
            return id.toString();
        }
    }
}
