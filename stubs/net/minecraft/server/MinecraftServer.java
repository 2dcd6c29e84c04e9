// Stand-in for net.minecraft.server.MinecraftServer: one in-process server with its worlds, players, commands and ticks.
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.*;

public class MinecraftServer {
    private static MinecraftServer current;

    private final Path gameDir;
    private final Path worldDir;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170();
    private final class_2995 scoreboard = new class_2995();
    private final class_1928 gameRules = new class_1928();
    private final class_3312 userCache = new class_3312();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private class_4565 dataCommandStorage;
    private int ticks;
    private boolean stopped;
    private class_3222 clientPlayer;

    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
        this.worldDir = this.gameDir.resolve("world");
        current = this;
    }

    public static MinecraftServer standinCurrent() {
        return current;
    }

    public Path standinGameDir() {
        return gameDir;
    }

    public Path standinWorldDir() {
        return worldDir;
    }

    public int standinTicks() {
        return ticks;
    }

    public class_3222 standinClientPlayer() {
        return clientPlayer;
    }

    public boolean standinStopped() {
        return stopped;
    }

    // ---- start, tick, stop (driven by standin.Host) ----

    /** Command registration, SERVER_STARTING, the worlds, SERVER_STARTED: the game's start order. */
    public void standinStart() {
        // Commands are registered once, before any world exists, with null registry access and
        // null environment, unlike Fabric on Minecraft, where the callback always receives the
        // registry access and the dedicated or integrated environment.
        CommandRegistrationCallback.EVENT.invoker().register(commandManager.method_9235(), null, null);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        loadWorlds();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        runTasks();
    }

    private void loadWorlds() {
        class_3218 overworld = new class_3218(this, class_1937.field_25179, worldDir);
        worlds.put(class_1937.field_25179, overworld);
        dataCommandStorage = new class_4565(overworld.method_17983());
        for (String dim : dimensionIds()) {
            int colon = dim.indexOf(':');
            class_2960 id = class_2960.method_60655(dim.substring(0, colon), dim.substring(colon + 1));
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
            worlds.put(key, new class_3218(this, key, worldDir.resolve("dimensions").resolve(id.method_12836()).resolve(id.method_12832())));
        }
    }

    /** Every data/<ns>/dimension/<path>.json on the classpath or in world/datapacks/*. */
    private List<String> dimensionIds() {
        List<String> ids = new ArrayList<>();
        try {
            for (URL url : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                        collectDimensions(fs.getPath("/data"), ids);
                    }
                } else {
                    collectDimensions(Path.of(uri), ids);
                }
            }
            Path packs = worldDir.resolve("datapacks");
            if (Files.isDirectory(packs)) {
                try (Stream<Path> list = Files.list(packs)) {
                    for (Path pack : list.toList()) collectDimensions(pack.resolve("data"), ids);
                }
            }
        } catch (Exception e) {
            standin.Out.line("[host] cannot list dimensions: " + e);
        }
        return ids;
    }

    private static void collectDimensions(Path dataDir, List<String> ids) throws IOException {
        if (!Files.isDirectory(dataDir)) return;
        try (Stream<Path> namespaces = Files.list(dataDir)) {
            for (Path ns : namespaces.toList()) {
                Path dims = ns.resolve("dimension");
                if (!Files.isDirectory(dims)) continue;
                try (Stream<Path> files = Files.list(dims)) {
                    for (Path f : files.toList()) {
                        String name = f.getFileName().toString();
                        if (!name.endsWith(".json")) continue;
                        JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
                        String id = ns.getFileName().toString().replace("/", "") + ":" + name.substring(0, name.length() - 5);
                        if (!ids.contains(id)) ids.add(id);
                    }
                }
            }
        }
    }

    public void standinTick() {
        if (stopped) return;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        runTasks();
        for (class_3218 world : new ArrayList<>(worlds.values())) world.standinTick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        runTasks();
        ticks++;
    }

    public void standinRunTasks() {
        runTasks();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void standinSave() {
        for (class_3222 p : playerManager.method_14571()) savePlayer(p);
        for (class_3218 world : worlds.values()) world.standinSave();
        class_3218 overworld = method_30002();
        if (overworld != null) overworld.method_17983().standinSaveAll();
    }

    /**
     * The three flags are ignored and the result is always true, unlike Minecraft, where
     * suppressLogs silences the save messages and the result reports how the save went.
     */
    public boolean method_3723(boolean suppressLogs, boolean flush, boolean force) {
        standinSave();
        return true;
    }

    /**
     * The whole shutdown (events, players leaving, saving) runs at once on the calling thread, and
     * waitForShutdown is ignored, unlike Minecraft, where this only asks the server loop to end
     * and the flag decides whether to wait for the server thread.
     */
    public void method_3747(boolean waitForShutdown) {
        if (stopped) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (class_3222 p : new ArrayList<>(playerManager.method_14571())) standinLeave(p.method_7334().getName());
        standinSave();
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        standin.Out.line("[host] server stopped");
        if (current == this) current = null;
    }

    // ---- players ----

    public class_3222 standinJoin(String name) {
        class_3222 existing = playerManager.method_14566(name);
        if (existing != null) return existing;
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        userCache.standinAdd(profile);
        class_2487 saved = readPlayer(profile.getId());
        class_3218 world = method_30002();
        if (saved != null && saved.method_10545("StandinDimension")) {
            class_2960 id = class_2960.method_60654(saved.method_10558("StandinDimension"));
            class_3218 w = method_3847(class_5321.method_29179(class_7924.field_41223, id));
            if (w != null) world = w;
        }
        class_3222 player = new class_3222(this, world, profile);
        if (saved != null) {
            player.method_5651(saved);
            // The permission level is read back from the player's own file, unlike Minecraft,
            // where operator levels come from the server's op list.
            player.standinSetPermissionLevel(saved.method_10550("StandinPermissionLevel"));
        } else {
            // A player with no saved file is placed at 0.5 64 0.5 in the overworld, not at the
            // world spawn point as in Minecraft.
            player.method_5808(0.5, 64, 0.5, 0, 0);
        }
        playerManager.method_14571().add(player);
        world.method_8649(player);
        if (clientPlayer == null) {
            clientPlayer = player;
            class_310.standinBind(player);
        }
        standin.Out.line("[host] " + name + " joined");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, new PacketSender(player), this);
        runTasks();
        return player;
    }

    public void standinLeave(String name) {
        class_3222 player = playerManager.method_14566(name);
        if (player == null) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
        savePlayer(player);
        playerManager.method_14571().remove(player);
        player.method_51469().standinRemove(player);
        standin.Out.line("[host] " + name + " left");
        runTasks();
    }

    private Path playerFile(UUID id) {
        return worldDir.resolve("playerdata").resolve(id + ".dat");
    }

    private void savePlayer(class_3222 player) {
        try {
            class_2487 nbt = player.method_5647(new class_2487());
            nbt.method_10582("StandinDimension", player.method_51469().method_27983().method_29177().toString());
            nbt.method_10569("StandinPermissionLevel", player.standinPermissionLevel());
            Path file = playerFile(player.method_5667());
            Files.createDirectories(file.getParent());
            class_2507.method_10630(nbt, file);
        } catch (IOException e) {
            standin.Out.line("[host] cannot save player: " + e);
        }
    }

    private class_2487 readPlayer(UUID id) {
        Path file = playerFile(id);
        if (!Files.exists(file)) return null;
        try {
            return class_2507.method_10633(file);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- Minecraft API ----

    public class_2170 method_3734() {
        return commandManager;
    }

    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    public class_2168 method_3739() {
        class_3218 overworld = method_30002();
        // The source always sits at the origin of the overworld, unlike Minecraft, which places
        // the server's command source at the overworld spawn point.
        return new class_2168(this, overworld, class_243.field_1353, null, 4, "Server", s -> standin.Out.line("[console] " + s));
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_1928 method_3767() {
        return gameRules;
    }

    public int method_3780() {
        return ticks;
    }

    public class_3312 method_3793() {
        return userCache;
    }

    public class_2995 method_3845() {
        return scoreboard;
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    public class_4565 method_22827() {
        return dataCommandStorage;
    }

    public Path method_27050(class_5218 path) {
        return worldDir.resolve(path.standinRelative()).normalize();
    }

    public class_5455.class_6890 method_30611() {
        // The same shared instance is returned whatever the server, unlike Minecraft, where each
        // server carries the registries loaded for its own world and data packs.
        return class_5455.class_6890.standinInstance();
    }
}
