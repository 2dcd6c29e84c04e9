// Stand-in for net.minecraft.client.world.ClientWorld (intermediary class_638): the world the bound player is in.
package net.minecraft;

public class class_638 {
    private final class_310 client;

    public class_638(class_310 client) {
        this.client = client;
    }

    public class_5321<class_1937> method_27983() {
        return client.standinPlayer().method_51469().method_27983();
    }
}
