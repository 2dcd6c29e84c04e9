/*
 * Saves three leaderboard positions, one per Kind, in the overworld's saved-data storage; each can
 * be switched on and off on its own. Each Spot holds an enabled flag, a dimension id and
 * coordinates. setFromPlayer and clear change one spot and then mark the whole state dirty, so
 * that method_75 writes all three spots under Title, Wins and Streak. fromNbt reads them back and
 * also accepts an older layout that kept a single spot at the root.
 */
package com.example.clocktowerlevels.leaderboard;

import net.minecraft.class_18;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public final class LeaderboardState extends class_18 {
    public static final String STORAGE_KEY = "clocktower_levels_leaderboards";

    public static final class_8645<LeaderboardState> TYPE = new class_8645<>(
            LeaderboardState::new,
            (nbt, registries) -> fromNbt(nbt),
            null
    );

    public enum Kind {
        TITLE,
        WINS,
        STREAK
    }

    /**
     * A mutable position holder. Its fields change only through setFromPlayer, clear and the two
     * load paths in this file.
     */
    public static final class Spot {
        private boolean enabled = false;
        private String dimension = "minecraft:overworld";
        private double x = 0.0D;
        private double y = 0.0D;
        private double z = 0.0D;

        /**
         * Places the spot 2.25 blocks ahead of the player horizontally and 1.85 above the player's
         * position; vertical look is ignored. For example, a player at (10, 64, 20) facing level
         * along +z gives (10, 65.85, 22.25).
         */
        public void setFromPlayer(class_3222 player) {
            class_243 pos = player.method_19538();
            class_243 look = player.method_5828(1.0F);
            this.enabled = true;
            this.dimension = player.method_51469().method_27983().method_29177().toString();
            this.x = pos.field_1352 + look.field_1352 * 2.25D;
            this.y = pos.field_1351 + 1.85D;
            this.z = pos.field_1350 + look.field_1350 * 2.25D;
        }

        /**
         * Only switches the spot off. The last position and dimension stay stored and are still
         * saved.
         */
        public void clear() {
            this.enabled = false;
        }

        public boolean enabled() {
            return enabled;
        }

        public String dimension() {
            return dimension;
        }

        public double x() {
            return x;
        }

        public double y() {
            return y;
        }

        public double z() {
            return z;
        }

        private class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10556("Enabled", enabled);
            nbt.method_10582("Dimension", dimension);
            nbt.method_10549("X", x);
            nbt.method_10549("Y", y);
            nbt.method_10549("Z", z);
            return nbt;
        }

        /**
         * A missing Enabled flag reads as false, and a missing Dimension leaves the default
         * overworld id in place.
         */
        private void read(class_2487 nbt) {
            this.enabled = nbt.method_10577("Enabled");
            if (nbt.method_10545("Dimension")) {
                this.dimension = nbt.method_10558("Dimension");
            }
            this.x = nbt.method_10574("X");
            this.y = nbt.method_10574("Y");
            this.z = nbt.method_10574("Z");
        }
    }

    private final Spot title = new Spot();
    private final Spot wins = new Spot();
    private final Spot streak = new Spot();

    public static LeaderboardState get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        if (overworld == null) {
            throw new IllegalStateException("Overworld not loaded");
        }
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    public void setFromPlayer(Kind kind, class_3222 player) {
        spot(kind).setFromPlayer(player);
        method_80();
    }

    public void clear(Kind kind) {
        spot(kind).clear();
        method_80();
    }

    public void clearAll() {
        title.clear();
        wins.clear();
        streak.clear();
        method_80();
    }

    /**
     * The switch covers every Kind, so it always returns one of the three spots.
     */
    public Spot spot(Kind kind) {
        return switch (kind) {
            case TITLE -> title;
            case WINS -> wins;
            case STREAK -> streak;
        };
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registryLookup) {
        nbt.method_10566("Title", title.toNbt());
        nbt.method_10566("Wins", wins.toNbt());
        nbt.method_10566("Streak", streak.toNbt());
        return nbt;
    }

    public static LeaderboardState fromNbt(class_2487 nbt) {
        LeaderboardState state = new LeaderboardState();

        if (nbt.method_10545("Title")) {
            state.title.read(nbt.method_10562("Title"));
        }
        if (nbt.method_10545("Wins")) {
            state.wins.read(nbt.method_10562("Wins"));
        }
        if (nbt.method_10545("Streak")) {
            state.streak.read(nbt.method_10562("Streak"));
        }

        // Backward compatibility with older single-spot storage.
        if (!nbt.method_10545("Title") && nbt.method_10577("Enabled")) {
            // Runs only when there is no Title compound and the root itself has Enabled set. It
            // copies the root-level Dimension and coordinates into the title spot.
            state.title.enabled = true;
            state.title.dimension = nbt.method_10558("Dimension");
            state.title.x = nbt.method_10574("X");
            state.title.y = nbt.method_10574("Y");
            state.title.z = nbt.method_10574("Z");
        }

        return state;
    }
}
