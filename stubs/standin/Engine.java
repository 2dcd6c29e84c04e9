// Stand-in host engine: loads the mods' entrypoints, runs the stand-in server and carries out console lines.
package standin;

import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;

public final class Engine {
    private final MinecraftServer server;

    public Engine(Path gameDir) {
        FabricLoader loader = FabricLoader.standinInit(gameDir);
        List<VoicechatPlugin> plugins = new ArrayList<>();
        for (Object o : create(loader, "main")) ((ModInitializer) o).onInitialize();
        for (Object o : create(loader, "client")) ((ClientModInitializer) o).onInitializeClient();
        for (Object o : create(loader, "voicechat")) plugins.add((VoicechatPlugin) o);
        server = new MinecraftServer(gameDir);
        server.standinStart();
        VoiceHost.start(server, plugins);
        Out.line("[host] server started in " + gameDir.toAbsolutePath());
    }

    private static List<Object> create(FabricLoader loader, String kind) {
        List<Object> out = new ArrayList<>();
        for (String name : loader.standinEntrypoints(kind)) {
            try {
                // An entrypoint whose class is absent is skipped with a message, unlike Fabric
                // Loader, which stops the game when an entrypoint cannot be loaded.
                out.add(Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                Out.line("[host] " + kind + " entrypoint " + name + " is not in the build; skipped");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + name, e);
            }
        }
        return out;
    }

    public MinecraftServer server() {
        return server;
    }

    public boolean stopped() {
        return server.standinStopped();
    }

    /** Carries out one console line; returns the lines it printed. */
    public List<String> run(String line) {
        int mark = Out.mark();
        try {
            handle(line.strip());
            server.standinRunTasks();
        } catch (RuntimeException e) {
            Out.line("[host] error: " + e);
            e.printStackTrace();
        }
        return Out.since(mark);
    }

    private void handle(String line) {
        if (line.isEmpty() || line.startsWith("#") || server.standinStopped()) return;
        String[] a = line.split(" ");
        switch (a[0]) {
            case "join" -> server.standinJoin(a[1]);
            case "leave" -> {
                VoiceHost.leave(player(a[1]));
                server.standinLeave(a[1]);
            }
            case "op" -> player(a[1]).standinSetPermissionLevel(a.length > 2 ? Integer.parseInt(a[2]) : 4);
            case "storage" -> {
                String json = line.substring(line.indexOf(a[1]) + a[1].length()).strip();
                server.method_22827().method_22547(class_2960.method_60654(a[1]),
                        class_2487.standinFromJson(JsonParser.parseString(json)));
            }
            case "voice" -> {
                if (a[2].equals("join")) VoiceHost.join(player(a[1]), a[3]);
                else VoiceHost.talk(player(a[1]));
            }
            case "entities" -> entities(a.length > 1 ? world(a[1]) : null);
            case "block" -> block(a);
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n && !server.standinStopped(); i++) {
                    server.standinTick();
                    VoiceHost.tick();
                    ClientConsole.tick();
                }
            }
            case "press" -> ClientConsole.press(a[1]);
            case "click" -> {
                if (a.length == 3 && a[1].matches("-?\\d+") && a[2].matches("-?\\d+")) {
                    ClientConsole.click(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                } else {
                    ClientConsole.click(line.substring(6));
                }
            }
            case "type" -> ClientConsole.type(line.substring(5));
            case "scroll" -> ClientConsole.scroll(Double.parseDouble(a[1]));
            case "screen" -> ClientConsole.screen();
            case "hud" -> ClientConsole.hud();
            case "save" -> {
                server.standinSave();
                Out.line("[host] saved");
            }
            case "stop" -> server.method_3747(false);
            default -> {
                if (a[0].endsWith(":")) {
                    chat(player(a[0].substring(0, a[0].length() - 1)), line.substring(a[0].length()).strip());
                } else if (a.length > 1 && server.method_3760().method_14566(a[0]) != null) {
                    playerAction(player(a[0]), a, line);
                } else {
                    server.method_3734().method_44252(server.method_3739(), line);
                }
            }
        }
    }

    private void chat(class_3222 p, String text) {
        if (text.startsWith("/")) {
            server.method_3734().method_44252(p.method_64396(), text.substring(1));
        } else {
            Out.line("[chat] <" + p.method_7334().getName() + "> " + text);
        }
    }

    private void playerAction(class_3222 p, String[] a, String line) {
        switch (a[1]) {
            case "tag" -> {
                if (a[2].equals("add")) p.method_5780(a[3]);
                else p.method_5738(a[3]);
            }
            case "give" -> {
                class_1792 item = class_1792.standinOf(a[2]);
                class_1799 stack = new class_1799(item, a.length > 3 ? Integer.parseInt(a[3]) : 1);
                if (a.length > 4) {
                    String name = line.substring(line.indexOf(" " + a[3] + " ") + a[3].length() + 2);
                    stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
                }
                p.method_31548().method_7394(stack);
            }
            case "tp" -> {
                class_3218 w = a.length > 5 ? world(a[5]) : p.method_51469();
                p.method_48105(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                        Set.of(), p.method_36454(), 0f, true);
            }
            case "slot" -> p.method_31548().field_7545 = Integer.parseInt(a[2]);
            case "inv" -> {
                class_1661 inv = p.method_31548();
                for (int i = 0; i < inv.method_5439(); i++) {
                    class_1799 s = inv.method_5438(i);
                    if (!s.method_7960()) {
                        Out.line("[" + p.method_7334().getName() + " inv] " + i + ": " + s.method_7947() + " "
                                + class_7923.field_41178.method_10221(s.method_7909()) + " \"" + s.method_7964().getString() + "\"");
                    }
                }
            }
            case "use" -> {
                class_1269 result;
                if (a.length > 4) {
                    class_2338 pos = new class_2338(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                    // Only the callback's result is printed: a PASS is not followed by the block's
                    // own interaction, unlike Minecraft, where the vanilla handling goes on after
                    // PASS.
                    result = UseBlockCallback.EVENT.invoker().interact(p, p.method_51469(), class_1268.field_5808, new class_3965(pos));
                } else {
                    result = UseItemCallback.EVENT.invoker().interact(p, p.method_51469(), class_1268.field_5808);
                }
                Out.line("[host] use: " + result);
            }
            case "interact", "attack" -> {
                class_1297 target = p.method_51469().standinFind(a[2]);
                if (target == null) {
                    Out.line("[host] no entity " + a[2]);
                    return;
                }
                class_3966 hit = new class_3966(target);
                class_1269 result = a[1].equals("interact")
                        ? UseEntityCallback.EVENT.invoker().interact(p, p.method_51469(), class_1268.field_5808, target, hit)
                        : AttackEntityCallback.EVENT.invoker().interact(p, p.method_51469(), class_1268.field_5808, target, hit);
                if (a[1].equals("attack") && result == class_1269.field_5811 && target instanceof class_1309 living) {
                    // A passed attack always deals a fixed 1 point, whatever the held item, unlike
                    // Minecraft, where attack damage comes from the player's attack attributes and
                    // enchantments.
                    hurt(living, 1f);
                } else {
                    Out.line("[host] " + a[1] + ": " + result);
                }
            }
            case "hurt" -> hurt(p, Float.parseFloat(a[2]));
            default -> Out.line("[host] unknown player action: " + a[1]);
        }
    }

    private void hurt(class_1309 target, float amount) {
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(target, new class_1282("generic"), amount)) {
            Out.line("[host] damage cancelled");
            return;
        }
        // Health drops by the raw amount, with no armor, resistance or invulnerability time
        // applied, unlike Minecraft's damage handling.
        float health = target.method_6032() - amount;
        if (health > 0) {
            target.method_6033(health);
            Out.line("[host] health " + health);
            return;
        }
        if (target instanceof class_3222 p) {
            Out.line("[host] " + p.method_7334().getName() + " died and respawned");
            // Death here only restores 20 health and moves the player: no death events fire and no
            // items drop, unlike Minecraft.
            p.method_6033(20f);
            class_3218 overworld = server.method_30002();
            p.method_48105(overworld, 0.5, 64, 0.5, Set.of(), 0f, 0f, true);
            // The same object is passed as both the old and the new player, unlike Minecraft,
            // where respawning creates a new player entity, so listeners that copy data from old
            // to new see one object.
            ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(p, p, false);
        } else {
            target.method_6033(0f);
            // The entity is removed without death events, drops or experience, unlike a death in
            // Minecraft.
            target.method_31472();
            Out.line("[host] entity killed");
        }
    }

    private void entities(class_3218 only) {
        for (class_3218 w : server.method_3738()) {
            if (only != null && w != only) continue;
            for (class_1297 e : w.method_27909()) {
                String name = e.method_5797() != null ? e.method_5797().getString() : "";
                Out.line("[entity] " + e.method_5864().standinId() + " " + e.method_5845().substring(0, 8) + " \"" + name
                        + "\" tags=" + e.method_5752() + " at " + w.method_27983().method_29177() + " "
                        + fmt(e.method_23317()) + " " + fmt(e.method_23318()) + " " + fmt(e.method_23321())
                        + (e instanceof net.minecraft.class_8113.class_8123 text ? " text=" + text.standinTextJson() : ""));
            }
        }
    }

    private void block(String[] a) {
        class_2338 pos = new class_2338(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        class_3218 w = a.length > 4 ? world(a[4]) : server.method_30002();
        if (a.length > 5) {
            w.method_8501(pos, class_2680.standinParse(a[5]));
        }
        Out.line("[block] " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + " = " + w.method_8320(pos));
    }

    private static String fmt(double d) {
        return String.format(java.util.Locale.ROOT, "%.1f", d);
    }

    private class_3218 world(String id) {
        class_3218 w = server.method_3847(class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(id)));
        if (w == null) throw new IllegalArgumentException("no world " + id);
        return w;
    }

    private class_3222 player(String name) {
        class_3222 p = server.method_3760().method_14566(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }
}
