// Stand-in for net.minecraft.server.world.ServerWorld (intermediary class_3218): a world of the server, saved in its own folder.
package net.minecraft;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private static final String BLOCKS_FILE = "standin-blocks.dat";

    private final MinecraftServer server;
    private final Path folder;
    private final class_26 persistentStateManager;

    /** The world {@code key} of {@code server}; its blocks are read from {@code folder}/standin-blocks.dat if present. */
    public class_3218(MinecraftServer server, class_5321<class_1937> key, Path folder) {
        super(key, false);
        this.server = server;
        this.folder = folder;
        this.persistentStateManager = new class_26(folder.resolve("data"));
        standinLoad();
    }

    public MinecraftServer standinServer() {
        return server;
    }

    public Path standinFolder() {
        return folder;
    }

    // ---- entities ----

    public class_1297 method_14190(UUID uuid) {
        return standinEntity(uuid);
    }

    /** iterateEntities: a snapshot, so callers may discard while iterating. */
    public Iterable<class_1297> method_27909() {
        return new ArrayList<>(standinEntities());
    }

    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 e : standinEntities()) if (e instanceof class_3222 p && !p.method_31481()) players.add(p);
        return players;
    }

    @Override
    protected void standinOnLoad(class_1297 entity) {
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    @Override
    protected void standinOnUnload(class_1297 entity) {
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    /**
     * The first entity matching the token: a uuid prefix (4+ hex characters), then a custom name or player name
     * (ignoring case), then a command tag. Null when none matches.
     */
    public class_1297 standinFind(String token) {
        if (token == null || token.isEmpty()) return null;
        String t = token.toLowerCase(Locale.ROOT);
        List<class_1297> all = new ArrayList<>(standinEntities());
        if (t.matches("[0-9a-f-]{4,}")) {
            for (class_1297 e : all) if (e.method_5845().startsWith(t)) return e;
        }
        for (class_1297 e : all) {
            if (e.method_5797() != null && e.method_5797().getString().equalsIgnoreCase(token)) return e;
            if (e instanceof class_1657 p && p.method_7334().getName().equalsIgnoreCase(token)) return e;
        }
        for (class_1297 e : all) if (e.method_5752().contains(token)) return e;
        return null;
    }

    // ---- effects: printed, not drawn ----

    /** spawnParticles(particle, x, y, z, count, dx, dy, dz, speed): printed as [particle], nothing is drawn; returns the players who would see them. */
    public int method_65096(class_2394 particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        standin.Out.line(String.format(java.util.Locale.ROOT, "[particle] %s x%d at %.1f %.1f %.1f", particle.standinId(), count, x, y, z));
        int seen = 0;
        for (class_3222 p : method_18456()) if (p.method_5649(x, y, z) < 512 * 512) seen++;
        return seen;
    }

    // ---- chunks and state ----

    public boolean method_37116(long chunkPos) {
        return true;
    }

    /** getChunk(pos): every chunk is loaded; the stand-in has no chunk objects, so the chunk position is returned. */
    public class_1923 method_22350(class_2338 pos) {
        return new class_1923(pos);
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    // ---- tick, save, load ----

    /** One server tick: time advances, then every entity ticks (simple movement, ageing, pickups). */
    public void standinTick() {
        standinSetTime(method_8510() + 1);
        standinSetTimeOfDay(standinTimeOfDay() + 1);
        for (class_1297 e : new ArrayList<>(standinEntities())) {
            if (!e.method_31481() && e.method_37908() == this) e.standinTick();
        }
    }

    /** Writes the blocks and the time to folder/standin-blocks.dat (and this world's persistent states). */
    public void standinSave() {
        class_2487 root = new class_2487();
        root.method_10544("Time", method_8510());
        root.method_10544("TimeOfDay", standinTimeOfDay());
        class_2499 list = new class_2499();
        for (Map.Entry<Long, class_2680> e : standinBlocks().entrySet()) {
            class_2338 pos = class_2338.method_10092(e.getKey());
            class_2487 b = new class_2487();
            b.method_10569("x", pos.method_10263());
            b.method_10569("y", pos.method_10264());
            b.method_10569("z", pos.method_10260());
            b.method_10582("state", e.getValue().toString());
            if (method_8321(pos) instanceof class_1263) b.method_10566("Items", method_8321(pos).method_38242(null).method_10580("Items"));
            list.add(b);
        }
        root.method_10566("Blocks", list);
        try {
            Files.createDirectories(folder);
            class_2507.method_10630(root, folder.resolve(BLOCKS_FILE));
        } catch (Exception e) {
            standin.Out.line("[host] cannot save world " + method_27983().method_29177() + ": " + e);
        }
        persistentStateManager.standinSaveAll();
    }

    private void standinLoad() {
        Path file = folder.resolve(BLOCKS_FILE);
        if (!Files.exists(file)) return;
        try {
            class_2487 root = class_2507.method_10633(file);
            standinSetTime(root.method_10537("Time"));
            standinSetTimeOfDay(root.method_10537("TimeOfDay"));
            class_2499 list = root.method_10554("Blocks", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 b = list.method_10602(i);
                class_2338 pos = new class_2338(b.method_10550("x"), b.method_10550("y"), b.method_10550("z"));
                method_8652(pos, class_2680.standinParse(b.method_10558("state")), 3);
                if (method_8321(pos) instanceof class_1263 inv) {
                    class_2499 items = b.method_10554("Items", 10);
                    for (int j = 0; j < items.size(); j++) {
                        class_2487 item = items.method_10602(j);
                        inv.method_5447(item.method_10550("Slot"), class_1799.standinFromNbt(item).orElse(class_1799.field_8037));
                    }
                }
            }
        } catch (Exception e) {
            standin.Out.line("[host] cannot read world " + method_27983().method_29177() + ": " + e);
        }
    }

    @Override
    public String toString() {
        return "ServerWorld[" + method_27983().method_29177() + "]";
    }
}
