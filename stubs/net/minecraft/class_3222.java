// Stand-in for net.minecraft.server.network.ServerPlayerEntity (intermediary class_3222): a server player, no networking.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    public class_3244 field_13987;       // networkHandler
    public final class_3225 field_13974; // interactionManager
    private class_1297 cameraEntity = this;

    /** A player of {@code server} in {@code world} (not added to it: the caller spawns it there). */
    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.server = server;
        this.field_13987 = new class_3244(this);
        this.field_13974 = new class_3225(this);
    }

    @Override
    public MinecraftServer method_5682() {
        return server;
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    // ---- game mode ----

    @Override
    public class_1934 standinGameMode() {
        return field_13974.method_14257();
    }

    /** changeGameMode: false when the player is already in that mode. */
    public boolean method_7336(class_1934 mode) {
        if (!field_13974.standinSetGameMode(mode)) return false;
        if (mode == class_1934.field_9219) cameraEntity = this;
        return true;
    }

    // ---- camera ----

    public void method_14224(class_1297 entity) {
        cameraEntity = entity == null ? this : entity;
    }

    public class_1297 standinCameraEntity() {
        return cameraEntity;
    }

    // ---- commands ----

    /** getCommandSource: this player at its position, its permission level; feedback prints {@code [Alice] ...}. */
    public class_2168 method_64396() {
        String name = method_7334().getName();
        return new class_2168(server, method_51469(), method_19538(), this, standinPermissionLevel(), name,
                s -> standin.Out.line("[" + name + "] " + s));
    }

    // ---- respawn ----

    /**
     * The player after respawning, as the game makes it: a new player object with the same profile, network handler,
     * permission level, game mode and command tags. After a death ({@code alive} false) the old player's items drop
     * where it died and the new one stands at the overworld spawn (0.5, 64, 0.5) with full health; otherwise it keeps
     * inventory, health and position. The old player leaves its world; the new one is spawned. The caller swaps it into
     * the player list and fires ServerPlayerEvents.AFTER_RESPAWN.
     */
    public class_3222 standinRespawn(boolean alive) {
        class_3218 oldWorld = method_51469();
        class_3218 world = alive || server == null || server.method_30002() == null ? oldWorld : server.method_30002();
        class_3222 fresh = new class_3222(server, world, method_7334());
        fresh.standinSetPermissionLevel(standinPermissionLevel());
        fresh.field_13974.standinSetGameMode(standinGameMode());
        for (String tag : method_5752()) fresh.method_5780(tag);
        class_1661 oldInventory = method_31548();
        if (alive) {
            for (int i = 0; i < oldInventory.method_5439(); i++) fresh.method_31548().method_5447(i, oldInventory.method_5438(i));
            fresh.method_31548().field_7545 = oldInventory.field_7545;
            fresh.method_6033(method_6032());
            fresh.method_5808(method_23317(), method_23318(), method_23321(), method_36454(), method_36455());
        } else {
            for (int i = 0; i < oldInventory.method_5439(); i++) {
                class_1799 stack = oldInventory.method_5438(i);
                if (stack.method_7960()) continue;
                oldInventory.method_5447(i, class_1799.field_8037);
                class_1542 item = new class_1542(oldWorld, method_23317(), method_23318(), method_23321(), stack);
                item.method_6982(40);
                oldWorld.method_8649(item);
            }
            fresh.method_5808(0.5, 64, 0.5, 0.0F, 0.0F);
        }
        fresh.field_13987 = field_13987;
        field_13987.field_14140 = fresh;
        method_31472();
        world.method_8649(fresh);
        return fresh;
    }

    // ---- NBT ----

    @Override
    public class_2487 method_5647(class_2487 nbt) {
        super.method_5647(nbt);
        nbt.method_10569("playerGameType", standinGameMode().standinId());
        return nbt;
    }

    @Override
    public void method_5651(class_2487 nbt) {
        super.method_5651(nbt);
        if (nbt.method_10573("playerGameType", 99)) {
            int id = nbt.method_10550("playerGameType");
            for (class_1934 mode : class_1934.values()) if (mode.standinId() == id) field_13974.standinSetGameMode(mode);
        }
    }
}
