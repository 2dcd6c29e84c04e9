// Stand-in for net.minecraft.screen.PlayerScreenHandler (intermediary class_1723): the player's own inventory menu.
package net.minecraft;

public class class_1723 extends class_1703 {
    private final class_1661 inventory;

    public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
        this.inventory = inventory;
    }

    public class_1661 standinInventory() { return inventory; }
}
