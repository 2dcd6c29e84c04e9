// Stand-in for net.minecraft.entity.Entity (intermediary class_1297): uuid, type, world, position, rotation, tags, name and flags.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_1297 {
    private final class_1299<?> type;
    private class_1937 world;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private double velocityX, velocityY, velocityZ;
    private float yaw, pitch, headYaw;
    private final Set<String> commandTags = new LinkedHashSet<>();
    private class_2561 customName;
    private boolean customNameVisible, invisible, invulnerable, silent, noGravity;
    private boolean removed;
    public int field_6012; // age in ticks

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    // ---- identity, type, world ----

    public UUID method_5667() {
        return uuid;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public class_1937 method_37908() {
        return world;
    }

    public MinecraftServer method_5682() {
        return world instanceof class_3218 sw ? sw.standinServer() : null;
    }

    void standinSetWorld(class_1937 world) {
        this.world = world;
    }

    void standinSetUuid(UUID uuid) {
        if (uuid.equals(this.uuid)) return;
        UUID old = this.uuid;
        this.uuid = uuid;
        if (world != null) world.standinRekey(this, old);
    }

    // ---- position and rotation ----

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public double method_23320() {
        return y + standinEyeHeight();
    }

    /** Eye height above the feet. */
    public double standinEyeHeight() {
        // Every type uses 0.85 of its height, e.g. 0.85 * 1.8 = 1.53 for a player, where vanilla
        // gives a standing player 1.62.
        return type.standinHeight() * 0.85;
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_243 method_33571() {
        return new class_243(x, method_23320(), z);
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_5847(float headYaw) {
        this.headYaw = headYaw;
    }

    public float standinHeadYaw() {
        return headYaw;
    }

    public void standinSetPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        standinSetPos(x, y, z);
        this.yaw = yaw;
        this.pitch = Math.max(-90.0F, Math.min(90.0F, pitch));
        this.headYaw = yaw;
    }

    /** teleport(world, x, y, z, flags, yaw, pitch, resetCamera): moves this entity, into another world too. */
    public boolean method_48105(class_3218 target, double x, double y, double z, Set<?> flags, float yaw, float pitch, boolean resetCamera) {
        if (removed || target == null) return false;
        class_1937 from = world;
        // Moves this same object into the target world; vanilla instead copies a non-player entity
        // into a new instance there and removes the old one.
        if (from != target) {
            if (from instanceof class_3218 sw) sw.standinRemove(this);
            world = target;
            method_5808(x, y, z, yaw, pitch);
            target.method_8649(this);
        } else {
            method_5808(x, y, z, yaw, pitch);
        }
        return true;
    }

    public void method_18800(double x, double y, double z) {
        velocityX = x;
        velocityY = y;
        velocityZ = z;
    }

    public class_243 standinVelocity() {
        return new class_243(velocityX, velocityY, velocityZ);
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5858(class_1297 other) {
        return method_5649(other.x, other.y, other.z);
    }

    /** getRotationVec: the unit look vector from yaw and pitch. */
    public class_243 method_5828(float tickDelta) {
        // Ignores tickDelta, where vanilla interpolates from the previous tick's rotation.
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        double c = Math.cos(p);
        return new class_243(Math.sin(w) * c, -Math.sin(p), Math.cos(w) * c);
    }

    public class_238 method_5829() {
        double hw = type.standinWidth() / 2.0;
        return new class_238(x - hw, y, z - hw, x + hw, y + type.standinHeight(), z + hw);
    }

    /** getHorizontalFacing: south at yaw 0, west at 90, north at 180, east at 270. */
    public class_2350 method_5735() {
        int quarter = Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> class_2350.field_11035;
            case 1 -> class_2350.field_11039;
            case 2 -> class_2350.field_11043;
            default -> class_2350.field_11034;
        };
    }

    // ---- tags, names, flags ----

    public Set<String> method_5752() {
        return commandTags;
    }

    public boolean method_5780(String tag) {
        if (commandTags.size() >= 1024) return false;
        return commandTags.add(tag);
    }

    public boolean method_5738(String tag) {
        return commandTags.remove(tag);
    }

    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    public class_2561 method_5797() {
        return customName;
    }

    public boolean method_16914() {
        return customName != null;
    }

    public void method_5880(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean standinCustomNameVisible() {
        return customNameVisible;
    }

    /** getName: the custom name, else the type's name. */
    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43470(type.standinDisplayName());
    }

    /** getNameForScoreboard: the uuid string (players use their name). */
    public String method_5820() {
        return method_5845();
    }

    public void method_5648(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean standinInvisible() {
        return invisible;
    }

    public void method_5684(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean standinInvulnerable() {
        return invulnerable;
    }

    public void method_5803(boolean silent) {
        this.silent = silent;
    }

    public boolean standinSilent() {
        return silent;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean standinNoGravity() {
        return noGravity;
    }

    public boolean method_7325() {
        return false;
    }

    // ---- life ----

    public boolean method_5805() {
        return !removed;
    }

    public boolean method_31481() {
        return removed;
    }

    /** discard: removes this entity from its world for good (ENTITY_UNLOAD fires). */
    public void method_31472() {
        if (removed) return;
        removed = true;
        if (world instanceof class_3218 sw) sw.standinRemove(this);
    }

    /** One server tick: age, velocity (damped). */
    public void standinTick() {
        field_6012++;
        // Only velocity moves the entity, damped by a fixed 0.6 per tick (1.0, then 0.6, then 0.36
        // blocks) until the sum of its components drops below 1.0E-4; there is no gravity,
        // collision or block friction as in vanilla.
        if (velocityX != 0 || velocityY != 0 || velocityZ != 0) {
            standinSetPos(x + velocityX, y + velocityY, z + velocityZ);
            velocityX *= 0.6;
            velocityY *= 0.6;
            velocityZ *= 0.6;
            if (Math.abs(velocityX) + Math.abs(velocityY) + Math.abs(velocityZ) < 1.0E-4) velocityX = velocityY = velocityZ = 0;
        }
    }

    // ---- NBT ----

    /** writeNbt: position, rotation, uuid, tags, custom name and flags. */
    public class_2487 method_5647(class_2487 nbt) {
        // Writes no Motion, fire, air, fall distance or the other keys vanilla adds, so velocity
        // does not survive a save and load.
        class_2499 pos = new class_2499();
        pos.add(class_2489.method_23241(x));
        pos.add(class_2489.method_23241(y));
        pos.add(class_2489.method_23241(z));
        nbt.method_10566("Pos", pos);
        class_2499 rotation = new class_2499();
        rotation.add(class_2494.method_23244(yaw));
        rotation.add(class_2494.method_23244(pitch));
        nbt.method_10566("Rotation", rotation);
        nbt.method_25927("UUID", uuid);
        if (!commandTags.isEmpty()) {
            class_2499 tags = new class_2499();
            for (String tag : commandTags) tags.add(class_2519.method_23256(tag));
            nbt.method_10566("Tags", tags);
        }
        // Stores the name's plain string, where vanilla stores serialized text, so any styling is
        // lost.
        if (customName != null) nbt.method_10582("CustomName", customName.getString());
        if (customNameVisible) nbt.method_10556("CustomNameVisible", true);
        if (invisible) nbt.method_10556("Invisible", true);
        nbt.method_10556("Invulnerable", invulnerable);
        if (silent) nbt.method_10556("Silent", true);
        if (noGravity) nbt.method_10556("NoGravity", true);
        return nbt;
    }

    /** readNbt: the keys writeNbt writes (a missing key leaves the value as it is, except flags). */
    public void method_5651(class_2487 nbt) {
        if (nbt.method_10573("Pos", 9)) {
            class_2499 pos = nbt.method_10554("Pos", 6);
            if (pos.size() == 3) standinSetPos(pos.method_10611(0), pos.method_10611(1), pos.method_10611(2));
        }
        if (nbt.method_10573("Rotation", 9)) {
            class_2499 rotation = nbt.method_10554("Rotation", 5);
            if (rotation.size() == 2) {
                yaw = rotation.method_10604(0);
                pitch = rotation.method_10604(1);
                headYaw = yaw;
            }
        }
        if (nbt.method_25928("UUID")) standinSetUuid(nbt.method_25926("UUID"));
        if (nbt.method_10573("Tags", 9)) {
            commandTags.clear();
            class_2499 tags = nbt.method_10554("Tags", 8);
            for (int i = 0; i < tags.size() && i < 1024; i++) commandTags.add(tags.method_10608(i));
        }
        if (nbt.method_10573("CustomName", 8)) customName = class_2561.method_43470(nbt.method_10558("CustomName"));
        customNameVisible = nbt.method_10577("CustomNameVisible");
        invisible = nbt.method_10577("Invisible");
        invulnerable = nbt.method_10577("Invulnerable");
        silent = nbt.method_10577("Silent");
        noGravity = nbt.method_10577("NoGravity");
    }

    @Override
    public String toString() {
        return type + "[" + method_5477().getString() + "/" + uuid + " " + String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", x, y, z) + "]";
    }
}
