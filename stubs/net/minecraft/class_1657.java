// Stand-in for net.minecraft.entity.player.PlayerEntity (intermediary class_1657): profile, inventory, screen handlers, messages.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory;
    public final class_1723 field_7498; // playerScreenHandler
    public class_1703 field_7512;       // currentScreenHandler
    private final class_2487 shoulderLeft = new class_2487();
    private final class_2487 shoulderRight = new class_2487();
    private int permissionLevel;

    public class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.standinPlayer, world);
        this.profile = profile;
        standinSetUuid(profile.getId());
        this.inventory = new class_1661(this);
        this.field_7498 = new class_1723(inventory, world == null || !world.field_9236, this);
        this.field_7512 = field_7498;
    }

    public GameProfile method_7334() {
        return profile;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public double standinEyeHeight() {
        return 1.62;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    @Override
    public String method_5820() {
        return profile.getName();
    }

    // ---- permissions and game mode ----

    public boolean method_64475(int level) {
        return permissionLevel >= level;
    }

    public int standinPermissionLevel() {
        return permissionLevel;
    }

    public void standinSetPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    /** The player's game mode (survival unless a server player says otherwise). */
    public class_1934 standinGameMode() {
        return class_1934.field_9215;
    }

    public boolean method_7337() {
        return standinGameMode() == class_1934.field_9220;
    }

    @Override
    public boolean method_7325() {
        return standinGameMode() == class_1934.field_9219;
    }

    @Override
    public boolean standinDamage(class_1282 source, float amount) {
        if (method_7337() || method_7325()) return false;
        return super.standinDamage(source, amount);
    }

    // ---- messages and sounds ----

    /** sendMessage(text, overlay): {@code [Alice] text}, or {@code [Alice actionbar] text} for the action bar. */
    public void method_7353(class_2561 message, boolean overlay) {
        standin.Out.line("[" + profile.getName() + (overlay ? " actionbar" : "") + "] " + message.getString());
    }

    /** playSoundToPlayer: no sound in the stand-in. */
    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    // ---- inventory ----

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return inventory.standinEquipped(slot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        inventory.standinEquip(slot, stack == null ? class_1799.field_8037 : stack);
    }

    /** dropItem(stack, retainOwnership): the stack as an item entity in front of the player (pickup delay 40). */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        // Here retainOwnership is ignored and the item gets no velocity, unlike Minecraft, which
        // throws the item forward and records the player as its thrower when retainOwnership is
        // true.
        if (stack == null || stack.method_7960()) return null;
        class_1542 item = new class_1542(method_37908(), method_23317(), method_23320() - 0.3, method_23321(), stack);
        item.method_6982(40);
        if (method_37908() != null) method_37908().method_8649(item);
        return item;
    }

    public void method_7346() {
        field_7512 = field_7498;
    }

    public class_2487 method_7356() {
        return shoulderLeft;
    }

    public class_2487 method_7308() {
        return shoulderRight;
    }

    // ---- NBT ----

    @Override
    public class_2487 method_5647(class_2487 nbt) {
        super.method_5647(nbt);
        nbt.method_10566("Inventory", inventory.method_7384(new class_2499()));
        nbt.method_10569("SelectedItemSlot", inventory.field_7545);
        return nbt;
    }

    @Override
    public void method_5651(class_2487 nbt) {
        super.method_5651(nbt);
        if (nbt.method_10573("Inventory", 9)) inventory.method_7397(nbt.method_10554("Inventory", 10));
        if (nbt.method_10573("SelectedItemSlot", 99)) inventory.field_7545 = Math.max(0, Math.min(8, nbt.method_10550("SelectedItemSlot")));
    }
}
