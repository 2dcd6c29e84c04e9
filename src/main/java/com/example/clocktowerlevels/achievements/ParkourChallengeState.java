package com.example.clocktowerlevels.achievements;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Persistent storage for the parkour course area. The centre is captured
 * from a player's current block position and dimension, together with a
 * cube radius. Any player whose block position lies inside that cube (and
 * whose dimension matches) earns the {@code parkour_master} achievement.
 *
 * <p>Stored as one single record (not keyed by player), so only one course
 * is active at a time.
 */
public final class ParkourChallengeState extends class_18 {

    public static final String STORAGE_KEY = "clocktower_levels_parkour";
    
    /**
     * The writer is called as (nbt, registries) but ignores registries and delegates to fromNbt,
     * so saving and loading use the same six keys.
     */
    public static final class_18.class_8645<ParkourChallengeState> TYPE = new class_18.class_8645<>(
        ParkourChallengeState::new,
        (nbt, registries) -> fromNbt(nbt),
        null
    );

    private boolean enabled = false;
    private String dimension = "minecraft:overworld";
    private int x = 0;
    private int y = 0;
    private int z = 0;
    /**
     * Any value outside 0..10 is clamped both when set from a player and when loaded, so every
     * radius() caller can rely on that range.
     */
    private int radius = 1;                // cube radius — 0 = single block, max 10

    /**
     * Throws instead of returning null, so callers never need a null check; there is exactly one
     * shared record per server under STORAGE_KEY.
     */
    public static ParkourChallengeState get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        if (overworld == null) {
            throw new IllegalStateException(
                "Overworld not loaded — cannot access " + STORAGE_KEY);
        }
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    /**
     * Helper: set the course centre from a player's current position +
     * dimension, with a radius in 0..10.
     *
     * @param radius cube radius this centre expands to (e.g. 2 = 5×5×5 cube).
     */
    public void setFromPlayer(class_3222 player, int radius) {
        // The centre is the player's block position, so a player standing anywhere on a block sets
        // the same centre as one standing in its middle.
        var pos = player.method_24515();
        this.enabled = true;
        // Stored as the dimension id's string form; matches() compares against the same string
        // form, so both sides must keep using toString().
        this.dimension = player.method_51469().method_27983().method_29177().toString();
        this.x = pos.method_10263();
        this.y = pos.method_10264();
        this.z = pos.method_10260();
        // Clamp radius to the 0..10 range.
        this.radius = Math.max(0, Math.min(10, radius));
        method_80();
    }

    /**
     * Only switches the course off. Centre, dimension and radius are kept, so a later read still
     * shows the last course.
     */
    public void clear() {
        this.enabled = false;
        method_80();
    }

    /**
     * Returns true if {@code player} should receive the Parkour Master
     * achievement. Requires the course to be enabled, the player to be in
     * the same dimension, and the player's block position to lie inside
     * the cube of side {@code (2*radius + 1)} centred on the configured
     * point.
     */
    public boolean matches(class_3222 player) {
        if (!enabled) return false;
        // Checked before the position because equal coordinates in another dimension must not
        // count.
        if (!dimension.equals(player.method_51469().method_27983().method_29177().toString())) {
            return false;
        }
        var pos = player.method_24515();
        // Each axis is tested on its own, which makes the area a cube rather than a sphere.
        // Example: centre x=100 with radius 2 accepts x from 98 to 102; corners count too.
        return Math.abs(pos.method_10263() - x) <= radius
            && Math.abs(pos.method_10264() - y) <= radius
            && Math.abs(pos.method_10260() - z) <= radius;
    }

    public boolean enabled()   { return enabled; }

    @SuppressWarnings("unused") public String dimension() { return dimension; }
    @SuppressWarnings("unused") public int x() { return x; }
    @SuppressWarnings("unused") public int y() { return y; }
    @SuppressWarnings("unused") public int z() { return z; }
    public int radius() { return radius; }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        nbt.method_10556("Enabled", enabled);
        nbt.method_10582("Dimension", dimension);
        nbt.method_10569("X", x);
        nbt.method_10569("Y", y);
        nbt.method_10569("Z", z);
        nbt.method_10569("Radius", radius);
        return nbt;
    }

    /**
     * Radius is clamped to 0..10 here as well, so a stored Radius of 50 loads as 10. A missing
     * Dimension keeps the overworld default.
     */
    public static ParkourChallengeState fromNbt(class_2487 nbt) {
        ParkourChallengeState state = new ParkourChallengeState();
        state.enabled   = nbt.method_10577("Enabled");
        if (nbt.method_10545("Dimension")) {
            state.dimension = nbt.method_10558("Dimension");
        }
        state.x   = nbt.method_10550("X");
        state.y   = nbt.method_10550("Y");
        state.z   = nbt.method_10550("Z");
        // A missing Radius key falls back to 1 (a 3×3×3 cube).
        state.radius = nbt.method_10545("Radius")
            ? Math.max(0, Math.min(10, nbt.method_10550("Radius")))
            : 1;
        return state;
    }
}
