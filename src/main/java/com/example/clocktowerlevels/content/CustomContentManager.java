/*
 * Keeps a world's custom roles and scripts in step with the server storage that role lists,
 * grimoire seats and item text read from. At each server start it installs a bundled role pack
 * into the world once and then mirrors stored roles into storage. Imports from JSON files in the
 * config content directory and single-role creates write to CustomContentState and
 * ScriptLibraryState first. refresh then runs sync, rebuilds the datapack script and tokens,
 * rewrites held script and setup books, and redraws displays. Export writes the stored roles and
 * non-empty scripts back out as a new JSON file.
 */
package com.example.clocktowerlevels.content;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.achievements.RoleCategories;
import com.example.clocktowerlevels.dream.DreamInventoryGuard;
import com.example.clocktowerlevels.dream.display.DreamDisplayManager;
import com.example.clocktowerlevels.script.RoleInfo;
import com.example.clocktowerlevels.script.RoleStorage;
import com.example.clocktowerlevels.script.ScriptBooks;
import com.example.clocktowerlevels.script.ScriptLibraryState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4565;
import net.minecraft.class_9302;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class CustomContentManager {
    /**
     * HTML escaping is off, so characters such as <, > and & in role names and abilities appear
     * as-is in the generated text JSON.
     */
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Storage key whose entry holds the ordered "roles" id list and the per-role "reminders" lists
     * that sync maintains.
     */
    private static final class_2960 LIST = class_2960.method_60655("clock", "role-list");
    /**
     * Storage key whose "players" seats get their role_name rewritten by sync when the seat holds
     * a custom role.
     */
    private static final class_2960 GRIMOIRE = class_2960.method_60655("clock", "grimoire");
    /**
     * Upper bound on an import file in bytes (2 MiB), checked before the file is read.
     */
    private static final long MAX_FILE = 2 * 1024 * 1024;

    private CustomContentManager() {}

    /**
     * Runs on every server start. The example file is written only when nothing of that name
     * exists, so edits to it survive restarts. The pack is imported with replace off, which makes
     * it fail on any id clash instead of overwriting. When anything fails, the catch still runs
     * sync so roles stored earlier reach storage.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            try {
                CustomContentState state = CustomContentState.get(server);
                String bundled;
                try (InputStream in = CustomContentManager.class.getResourceAsStream("/clocktower/the_bank_job.json")) {
                    // getResourceAsStream yields null for an absent resource; throwing here sends
                    // control to the catch below.
                    if (in == null) throw new IOException("Bundled Bank Job content is missing.");
                    bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Path example = contentDirectory().resolve("the_bank_job.json");
                // With NOFOLLOW_LINKS a symbolic link of that name counts as existing, so nothing
                // is written through it. CREATE_NEW also refuses to overwrite a file that appears
                // in the meantime.
                if (!Files.exists(example, LinkOption.NOFOLLOW_LINKS)) {
                    Files.writeString(example, bundled, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                }
                // The flag is set only after importBundle returns. If the import throws, the flag
                // stays false and the install is tried again on the next start.
                if (!state.bankJobInstalled()) {
                    importBundle(server, ContentBundle.parse(bundled), false);
                    state.markBankJobInstalled();
                    ClocktowerLevelsMod.LOGGER.info("Installed The Bank Job: 23 custom roles. Existing active script was not changed.");
                }
                sync(server);
            } catch (Exception e) {
                ClocktowerLevelsMod.LOGGER.error("Custom content startup failed; existing definitions were not overwritten", e);
                try { sync(server); } catch (Exception syncError) { ClocktowerLevelsMod.LOGGER.error("Custom role sync failed", syncError); }
            }
        });
    }

    /**
     * Creates config/clocktower/content on each call if needed and returns its real path, so links
     * in the directory path are resolved before names are joined to it.
     */
    public static Path contentDirectory() throws IOException {
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("clocktower").resolve("content");
        Files.createDirectories(dir);
        return dir.toRealPath();
    }

    /**
     * The name must start with a letter or digit and hold 1-80 characters of letters, digits, '_',
     * '.' or '-' before ".json". Separators are excluded, so "bank.json" passes while "../x.json"
     * and "a/b.json" fail.
     */
    private static Path file(String name) throws IOException {
        // Only bare file names inside the content directory are allowed.
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,79}\\.json"))
            throw new IllegalArgumentException("Use a plain .json filename, not a path.");
        Path path = contentDirectory().resolve(name);
        // The directory itself is already a real path, so this check on the final component is
        // what keeps reads and writes from following a link.
        if (Files.isSymbolicLink(path)) throw new IOException("Symbolic links are not accepted for content files.");
        return path;
    }

    /**
     * The returned count is every role and script in the bundle, whether new or replacing. For
     * example, 23 roles and 2 scripts give 25.
     */
    public static int importFile(MinecraftServer server, String name, boolean replace) throws IOException {
        Path path = file(name);
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > MAX_FILE)
            throw new IOException("Content file is missing, not a regular file, or larger than 2 MiB.");
        ContentBundle bundle = ContentBundle.parse(Files.readString(path, StandardCharsets.UTF_8));
        importBundle(server, bundle, replace);
        refresh(server);
        return bundle.roles().size() + bundle.scripts().size();
    }

    /**
     * Every check runs before the first write, so a bundle rejected for bad references, clashes or
     * the limit leaves both the roles and the script library unchanged.
     */
    public static void importBundle(MinecraftServer server, ContentBundle bundle, boolean replace) {
        CustomContentState state = CustomContentState.get(server);
        Map<String, RoleInfo> known = RoleStorage.allRoles(server);
        Set<String> knownIds = new HashSet<>(known.keySet());
        // Stored custom ids are added so bundle references may name custom roles whether or not
        // RoleStorage.allRoles reports them.
        state.roles().forEach(r -> knownIds.add(r.id()));
        bundle.validateReferences(knownIds);
        ScriptLibraryState library = ScriptLibraryState.get(server);
        for (CustomRole role : bundle.roles()) {
            // A known id with no custom entry is a built-in role, and those are never replaced
            // even with replace on.
            if (known.containsKey(role.id()) && state.role(role.id()) == null)
                throw new IllegalArgumentException("Cannot replace built-in role " + role.id() + ". Use a custom prefix such as bank_.");
            if (state.role(role.id()) != null && !replace)
                throw new IllegalArgumentException("Custom role already exists: " + role.id() + ". Use import < file> replace deliberately.");
        }
        for (ContentBundle.Script script : bundle.scripts()) {
            if (library.contains(script.name()) && !replace)
                throw new IllegalArgumentException("Script already exists: " + script.name() + ". Use import < file> replace deliberately.");
        }
        // Only ids not yet stored count toward the limit, because put on an existing id
        // overwrites. For example, with 500 stored and a bundle of 20 roles of which 8 already
        // exist, the total is 512 and is accepted; with 13 new roles it is 513 and is rejected.
        if (state.roles().size() + bundle.roles().stream().filter(r -> state.role(r.id()) == null).count() > 512)
            throw new IllegalArgumentException("This world is limited to 512 custom roles.");
        for (CustomRole role : bundle.roles()) state.put(role);
        for (ContentBundle.Script script : bundle.scripts())
            library.saveInLibrary(script.name(), script.title(), script.roles());
    }

    /**
     * Scripts with empty role lists are left out. CREATE_NEW makes the export throw rather than
     * overwrite an existing file.
     */
    public static void exportFile(MinecraftServer server, String name) throws IOException {
        List<ContentBundle.Script> scripts = new ArrayList<>();
        for (ScriptLibraryState.SavedScript saved : ScriptLibraryState.get(server).scripts())
            if (!saved.roles.isEmpty()) scripts.add(new ContentBundle.Script(saved.name, saved.displayName(), saved.roles));
        ContentBundle bundle = new ContentBundle(new ArrayList<>(CustomContentState.get(server).roles()), scripts);
        Files.writeString(file(name), bundle.toJson(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    public static void create(MinecraftServer server, CustomRole role) {
        // The id must be unused by both built-in and custom roles; changing an existing role goes
        // through a separate edit path.
        if (RoleStorage.allRoles(server).containsKey(role.id()) || CustomContentState.get(server).role(role.id()) != null)
            throw new IllegalArgumentException("Role id already exists. Use edit for your custom roles.");
        if (CustomContentState.get(server).roles().size() >= 512)
            throw new IllegalArgumentException("Maximum 512 custom roles per world.");
        CustomContentState.get(server).put(role);
        refresh(server);
    }

    /**
     * Does nothing when method_30002() is null, since CustomContentState.get reads through that
     * same call.
     */
    public static void sync(MinecraftServer server) {
        if (server.method_30002() == null) return;
        class_4565 storage = server.method_22827();
        class_2487 roles = storage.method_22546(RoleStorage.ROLES_ID).method_10553();
        class_2487 index = storage.method_22546(LIST).method_10553();
        // Insertion order keeps the ids already in the index first and appends new custom ids once
        // each, with no duplicates.
        Set<String> ids = new LinkedHashSet<>();
        class_2499 old = index.method_10554("roles", 8);
        for (int i = 0; i < old.size(); i++) ids.add(old.method_10608(i));
        class_2487 reminders = index.method_10562("reminders");
        for (CustomRole role : CustomContentState.get(server).roles()) {
            // Each entry starts from what storage already holds for the id, so keys this loop does
            // not set, such as "enabled", keep their values.
            class_2487 value = roles.method_10562(role.id()).method_10553();
            value.method_10582("display_name", role.name());
            value.method_10582("type", role.type());
            value.method_10582("ability", role.ability());
            value.method_10556("clock_custom", true);
            JsonObject text = roleText(role);
            value.method_10582("name", JSON.toJson(text));
            value.method_10582("default_team", role.team());
            value.method_10582("default_team_text", JSON.toJson(Map.of(
                    "text", role.team().equals("evil") ? "Evil" : "Good",
                    "color", role.team().equals("evil") ? "red" : "blue")));
            // The check-box text follows the entry's existing enabled flag: green ☑ when set, red
            // ☐ otherwise.
            boolean enabled = value.method_10577("enabled");
            value.method_10582("enabled-text", JSON.toJson(Map.of(
                    "text", enabled ? "\u2611" : "\u2610",
                    "color", enabled ? "green" : "red")));
            // setup-name is the same hoverable name with an added click that runs /clockrole token
            // <id>.
            JsonObject setup = text.deepCopy();
            setup.add("clickEvent", JSON.toJsonTree(Map.of("action", "run_command", "value", "/clockrole token " + role.id())));
            value.method_10582("setup-name", JSON.toJson(setup));
            class_2487 components = new class_2487();
            components.method_10582("minecraft:custom_name", JSON.toJson(Map.of("text", role.name(), "color", role.color(), "italic", false)));
            class_2499 lore = new class_2499();
            lore.add(class_2519.method_23256(JSON.toJson(Map.of("text", role.type(), "color", role.color(), "italic", false))));
            // The ability is word-wrapped at 32 characters, and each resulting line becomes one
            // gray lore line under the type line.
            for (String line : wrap(role.ability(), 32)) lore.add(class_2519.method_23256(JSON.toJson(Map.of("text", line, "color", "gray", "italic", false))));
            components.method_10566("minecraft:lore", lore);
            value.method_10566("components", components);
            roles.method_10566(role.id(), value);
            ids.add(role.id());
            // An empty reminders list is added only when the role has none, so reminders already
            // recorded are kept.
            if (!reminders.method_10545(role.id())) reminders.method_10566(role.id(), new class_2499());
        }
        class_2499 allIds = new class_2499();
        ids.forEach(id -> allIds.add(class_2519.method_23256(id)));
        index.method_10566("roles", allIds);
        index.method_10566("reminders", reminders);
        storage.method_22547(RoleStorage.ROLES_ID, roles);
        storage.method_22547(LIST, index);

        class_2487 grim = storage.method_22546(GRIMOIRE).method_10553();
        class_2487 players = grim.method_10562("players");
        // The loop runs over a copy of the seat keys because each matching seat is put back into
        // players inside the loop.
        for (String seat : new ArrayList<>(players.method_10541())) {
            class_2487 player = players.method_10562(seat);
            String id = player.method_10558("role");
            // Only seats holding a custom role are touched; their role_name takes the freshly
            // built "name" text, so renames show on seated players.
            if (CustomContentState.get(server).role(id) != null) {
                player.method_10582("role_name", roles.method_10562(id).method_10558("name"));
                players.method_10566(seat, player);
            }
        }
        grim.method_10566("players", players);
        storage.method_22547(GRIMOIRE, grim);
        RoleCategories.replaceRuntimeRoles(RoleStorage.allRoles(server));
    }

    /**
     * Order: sync, then the datapack script rebuild and token refresh, then each online player's
     * inventory, then the world displays.
     */
    public static void refresh(MinecraftServer server) {
        sync(server);
        RoleStorage.rebuildDatapackScript(server, null);
        RoleTokenService.refreshCustomTokens(server);
        for (class_3222 player : server.method_3760().method_14571()) {
            class_1661 inv = player.method_31548();
            for (int i = 0; i < inv.method_5439(); i++) {
                class_1799 stack = inv.method_5438(i);
                // Stacks that DreamInventoryGuard reports as the current script are left as they
                // are.
                if (DreamInventoryGuard.isCurrentScript(stack)) continue;
                class_2561 itemName = stack.method_57824(class_9334.field_50239);
                // The setup book is recognised by its custom name text and handed out again
                // through RoleSetupBook.give.
                if (itemName != null && "clock.game-setup-book".equals(itemName.getString())) {
                    RoleSetupBook.give(player);
                    continue;
                }
                class_9302 content = stack.method_57824(class_9334.field_49606);
                // Script books are recognised by the comp_2420 value "Clocktower Script". The
                // title is then matched against each saved script's name or display name, and the
                // first match replaces the stack with a rebuilt book.
                if (content == null || !"Clocktower Script".equals(content.comp_2420())) continue;
                String title = content.comp_2419().comp_2369();
                for (ScriptLibraryState.SavedScript saved : ScriptLibraryState.get(server).scripts()) {
                    if (title.equals(saved.name) || title.equals(saved.displayName())) {
                        inv.method_5447(i, ScriptBooks.buildScriptBook(saved, server));
                        break;
                    }
                }
            }
            inv.method_5431();
            player.field_7498.method_7623();
        }
        DreamDisplayManager.refreshScriptLibraries(server);
        DreamDisplayManager.refreshAllWhiteboards(server);
    }

    /**
     * Greedy word wrap: a word moves to a new line only when adding it plus a space would exceed
     * width. A word longer than width sits on its own line unsplit. For example, "Each night
     * choose a player" at width 10 gives "Each night", "choose a", "player". Empty text gives an
     * empty list.
     */
    public static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /**
     * The name is coloured by role type; hovering shows the type in bold and the same colour,
     * followed by the ability text.
     */
    private static JsonObject roleText(CustomRole role) {
        JsonObject text = new JsonObject();
        text.addProperty("text", role.name());
        text.addProperty("color", role.color());
        text.add("hoverEvent", JSON.toJsonTree(Map.of("action", "show_text", "contents", List.of(
                "", Map.of("text", role.type(), "color", role.color(), "bold", true), "\n", role.ability(), "\n"))));
        return text;
    }
}
