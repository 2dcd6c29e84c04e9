/*
 * Turns regions of a world into setblock command lines with coordinates relative to an origin, and
 * runs such lines or area-clearing fills as server commands. `appendSetblockLines` walks a box and
 * builds each line with `setblockLine`, which combines the block id, its properties and any
 * block-entity data. `runLines` replays stored lines against a new origin through `run`, so the
 * `~` offsets resolve there. `chunkedFillAir` splits a large clear into fills of at most 24 blocks
 * per side.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.ClocktowerLevelsMod;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Shared setblock-script helpers for dream structures.
 */
public final class DreamStructureIO {

    /** Upper bound for the snapshot radius. */
    public static final int MAX_SNAPSHOT_RADIUS = 256;

    private DreamStructureIO() {}

    public static int clampSnapshotRadius(int requested) {
        // Keeps radii in 1..256: 0 becomes 1 and 300 becomes 256.
        return Math.max(1, Math.min(requested, MAX_SNAPSHOT_RADIUS));
    }

    public static long volume(class_2338 min, class_2338 max) {
        // Bounds are inclusive and `abs` makes corner order irrelevant: (0,0,0) to (2,1,0) gives 3
        // × 2 × 1 = 6; the math uses `long` so large boxes do not overflow `int`.
        long dx = Math.abs(max.method_10263() - min.method_10263()) + 1L;
        long dy = Math.abs(max.method_10264() - min.method_10264()) + 1L;
        long dz = Math.abs(max.method_10260() - min.method_10260()) + 1L;
        return dx * dy * dz;
    }

    /**
     * Emit setblock lines (relative to commandOrigin) for each block in from→to.
     */
    public static void appendSetblockLines(
            List<String> lines,
            class_3218 world,
            class_2338 commandOrigin,
            class_2338 from,
            class_2338 to,
            boolean includeAir
    ) {
        // Normalizes the two corners so the loops can count upward whatever order `from` and `to`
        // were given in.
        class_2338 min = new class_2338(
                Math.min(from.method_10263(), to.method_10263()),
                Math.min(from.method_10264(), to.method_10264()),
                Math.min(from.method_10260(), to.method_10260())
        );
        class_2338 max = new class_2338(
                Math.max(from.method_10263(), to.method_10263()),
                Math.max(from.method_10264(), to.method_10264()),
                Math.max(from.method_10260(), to.method_10260())
        );
        for (int x = min.method_10263(); x <= max.method_10263(); x++) {
            for (int y = min.method_10264(); y <= max.method_10264(); y++) {
                for (int z = min.method_10260(); z <= max.method_10260(); z++) {
                    class_2338 source = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(source);
                    // Skipping air keeps lines short, but on replay those positions keep whatever
                    // blocks are already there.
                    if (!includeAir && state.method_26215()) continue;
                    lines.add(setblockLine(world, source, state, commandOrigin));
                }
            }
        }
    }

    /**
     * One setblock line for state at source; coordinates are relative to commandOrigin.
     * Block entity NBT is appended when present.
     */
    public static String setblockLine(class_3218 world, class_2338 source, class_2680 state, class_2338 commandOrigin) {
        // Air gets a plain id and no block-entity lookup.
        String block = state.method_26215() ? "minecraft:air" : blockStateCommand(state);
        String nbtSuffix = state.method_26215() ? "" : blockEntityNbtSuffix(world, source);
        // Example: source (10,64,5) with origin (10,60,8) gives "setblock ~ ~4 ~-3 …" because
        // `rel` turns zero into an empty string.
        return "setblock ~" + rel(source.method_10263() - commandOrigin.method_10263())
                + " ~" + rel(source.method_10264() - commandOrigin.method_10264())
                + " ~" + rel(source.method_10260() - commandOrigin.method_10260())
                + " " + block + nbtSuffix + " replace";
    }

    public static void runLines(MinecraftServer server, class_3218 world, class_2338 origin, List<String> lines) {
        if (server == null || world == null || origin == null || lines == null) return;
        for (String raw : lines) {
            // Null entries count as empty, and blank or `#` lines are skipped.
            String line = raw == null ? "" : raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            run(server, world, origin, line);
        }
    }

    /** Clear a large region with chunked fills (24³ each). */
    public static void chunkedFillAir(MinecraftServer server, class_3218 world, class_2338 from, class_2338 to) {
        if (server == null || world == null || from == null || to == null) return;
        int ax = Math.min(from.method_10263(), to.method_10263());
        int ay = Math.min(from.method_10264(), to.method_10264());
        int az = Math.min(from.method_10260(), to.method_10260());
        int bx = Math.max(from.method_10263(), to.method_10263());
        int by = Math.max(from.method_10264(), to.method_10264());
        int bz = Math.max(from.method_10260(), to.method_10260());
        int chunk = 24;
        // Steps 24 blocks per axis, clipping the last fill to the bounds: x from 0 to 50 gives
        // 0–23, 24–47 and 48–50, so each fill covers at most 13,824 blocks.
        for (int x = ax; x <= bx; x += chunk) {
            for (int y = ay; y <= by; y += chunk) {
                for (int z = az; z <= bz; z += chunk) {
                    int x2 = Math.min(bx, x + chunk - 1);
                    int y2 = Math.min(by, y + chunk - 1);
                    int z2 = Math.min(bz, z + chunk - 1);
                    String cmd = "fill " + x + " " + y + " " + z
                            + " " + x2 + " " + y2 + " " + z2
                            + " minecraft:air replace";
                    // The fill uses absolute coordinates, so the origin given to `run` does not
                    // change where it lands.
                    run(server, world, from, cmd);
                }
            }
        }
    }

    public static String rel(int delta) {
        // A zero offset gives "~" alone and -3 gives "~-3".
        return delta == 0 ? "" : Integer.toString(delta);
    }

    public static String blockStateCommand(class_2680 state) {
        // Produces the registry id followed, if the state has properties, by
        // "[name=value,name=value]" in the order the state lists them.
        StringBuilder out = new StringBuilder(class_7923.field_41175.method_10221(state.method_26204()).toString());
        if (state.method_28501().isEmpty()) return out.toString();
        out.append('[');
        boolean first = true;
        for (class_2769<?> prop : state.method_28501()) {
            if (!first) out.append(',');
            first = false;
            out.append(prop.method_11899()).append('=').append(propValue(prop, state));
        }
        out.append(']');
        return out.toString();
    }

    private static String propValue(class_2769<?> property, class_2680 state) {
        Comparable<?> value = state.method_11654(property);
        // The cast lets the wildcard value be passed to the property's typed name method.
        return property.method_11901(castToComparable(value));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> T castToComparable(Comparable<?> value) {
        // Unchecked, but the value comes from this same property, so its type matches.
        return (T) value;
    }

    public static String blockEntityNbtSuffix(class_3218 world, class_2338 pos) {
        try {
            class_2586 be = world.method_8321(pos);
            if (be == null) return "";

            class_2487 nbt = null;

            // Try each NBT method with a registry lookup argument first, then without arguments.
            for (String methodName : new String[]{"method_38242", "method_38244", "method_16887"}) {
                try {
                    Method m = be.getClass().getMethod(methodName, class_7225.class_7874.class);
                    Object v = m.invoke(be, world.method_30349());
                    if (v instanceof class_2487 comp) {
                        nbt = comp;
                        break;
                    }
                    continue;
                } catch (NoSuchMethodException ignored) {
                    // Fall back to the no-arg variant.
                } catch (Throwable ignored) {
                    // Skip this method name.
                    continue;
                }

                try {
                    Method m = be.getClass().getMethod(methodName);
                    Object v = m.invoke(be);
                    if (v instanceof class_2487 comp) {
                        nbt = comp;
                        break;
                    }
                } catch (NoSuchMethodException ignored) {
                    // Keep trying.
                } catch (Throwable ignored) {
                    // Skip this method name.
                }
            }

            // An empty or missing compound adds nothing to the line.
            if (nbt == null || nbt.method_33133()) return "";
            // Strip id and position keys before appending to the setblock line.
            nbt = nbt.method_10553();
            nbt.method_10551("id");
            nbt.method_10551("x");
            nbt.method_10551("y");
            nbt.method_10551("z");
            return nbt.method_33133() ? "" : nbt.toString();
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.debug(
                    "Failed to snapshot block entity at {}: {}",
                    pos,
                    t.toString()
            );
            return "";
        }
    }

    private static void run(MinecraftServer server, class_3218 world, class_2338 origin, String command) {
        // The source is tied to the given world and positioned from `origin`, which is what the
        // `~` coordinates in a line resolve against.
        class_2168 source = server.method_3739()
                .method_9227(world)
                .method_9208(class_243.method_24953(origin))
                .method_9217()
                .method_9206(4);
        server.method_3734().method_44252(source, command);
    }
}
