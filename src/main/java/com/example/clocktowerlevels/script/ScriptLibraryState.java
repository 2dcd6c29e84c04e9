/*
 * Keeps a persistent library of named role lists plus the name of the active script, stored once
 * per server in the overworld's data storage under STORAGE_KEY. Entries are keyed by the
 * lowercased cleaned name, so lookups ignore case while each entry keeps its cleaned casing. The
 * getters and sortedScripts return copies, so callers cannot change stored entries, and each
 * mutating method calls method_80 after changing state. method_75 writes the library to NBT and
 * fromNbt rebuilds it, cleaning names and dropping blank ones.
 */
package com.example.clocktowerlevels.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public final class ScriptLibraryState extends class_18 {
    public static final String STORAGE_KEY = "clocktower_levels_script_library";
    /**
     * A new library starts from the no-argument constructor and a stored one is read back through
     * fromNbt; the registries argument is not used.
     */
    public static final class_18.class_8645<ScriptLibraryState> TYPE =
            new class_18.class_8645<>(ScriptLibraryState::new, (nbt, registries) -> fromNbt(nbt), null);

    public static final class SavedScript {
        public String name = "";
        public String title = "";

        /**
         * Falls back to the name when no title is set.
         */
        public String displayName() { return (title == null || title.isBlank()) ? name : title; }
        public final List<String> roles = new ArrayList<>();
        public long savedAtMillis = 0L;

        /**
         * The copy gets its own role list, so changing the copy's roles does not reach the stored
         * entry.
         */
        public SavedScript copy() {
            SavedScript copy = new SavedScript();
            copy.name = name;
            copy.title = title;
            copy.roles.addAll(roles);
            copy.savedAtMillis = savedAtMillis;
            return copy;
        }
    }

    /**
     * The insertion order of this map is the order in which entries are written to NBT.
     */
    private final Map<String, SavedScript> scripts = new LinkedHashMap<>();
    private String activeScriptName = "";

    /**
     * Throws if the overworld is not loaded, so this works only once the server has its worlds.
     */
    public static ScriptLibraryState get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        if (overworld == null) throw new IllegalStateException("Overworld not loaded");
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }


    public Collection<SavedScript> scripts() {
        List<SavedScript> out = new ArrayList<>();
        for (SavedScript script : scripts.values()) out.add(script.copy());
        return Collections.unmodifiableList(out);
    }

    public boolean isEmpty() {
        return scripts.isEmpty();
    }

    public SavedScript get(String name) {
        SavedScript script = scripts.get(key(name));
        return script == null ? null : script.copy();
    }

    public boolean contains(String name) {
        return scripts.containsKey(key(name));
    }

    /**
     * Replaces any entry with the same key, keeps an existing display title or derives one by
     * turning underscores into spaces, stamps the current time and makes the name active. A null
     * roles list gives an empty entry. Example: a first save of "Trouble_Brewing" gets the title
     * "Trouble Brewing".
     */
    public void save(String name, List<String> roles) {
        String clean = cleanName(name);
        SavedScript script = new SavedScript();
        script.name = clean;
        SavedScript previous = scripts.get(key(clean));
        script.title = previous == null ? clean.replace('_', ' ') : previous.displayName();
        if (roles != null) script.roles.addAll(roles);
        script.savedAtMillis = System.currentTimeMillis();
        scripts.put(key(clean), script);
        activeScriptName = clean;
        method_80();
    }

    /**
     * Works like save but sets an explicit title and keeps whichever script was active before.
     * Looking up the raw name finds the new entry because cleaning an already cleaned name changes
     * nothing.
     */
    public void saveInLibrary(String name, String title, List<String> roles) {
        String active = activeScriptName;
        save(name, roles);
        scripts.get(key(name)).title = title;
        activeScriptName = active;
        method_80();
    }

    public boolean delete(String name) {
        SavedScript removed = scripts.remove(key(name));
        if (removed != null) {
            if (removed.name.equalsIgnoreCase(activeScriptName)) activeScriptName = "";
            method_80();
            return true;
        }
        return false;
    }


    /**
     * Returns false when the old key is absent or the new key belongs to another entry; a rename
     * that only changes case keeps the same key and is allowed. The title and roles stay as they
     * were, and the active name follows the rename when it matched the old name.
     */
    public boolean rename(String oldName, String newName) {
        String oldKey = key(oldName);
        if (!scripts.containsKey(oldKey)) return false;
        String newKey = key(newName);
        if (!newKey.equals(oldKey) && scripts.containsKey(newKey)) return false;
        SavedScript script = scripts.remove(oldKey);
        script.name = cleanName(newName);
        scripts.put(newKey, script);
        if (oldName != null && oldName.equalsIgnoreCase(activeScriptName)) activeScriptName = script.name;
        method_80();
        return true;
    }

    public void setActive(String name) {
        activeScriptName = cleanName(name);
        method_80();
    }

    public String activeScriptName() {
        return activeScriptName == null ? "" : activeScriptName;
    }

    /**
     * Orders by savedAtMillis, newest first, and breaks ties by lowercased name.
     */
    public List<SavedScript> sortedScripts() {
        List<SavedScript> out = new ArrayList<>();
        for (SavedScript script : scripts.values()) out.add(script.copy());
        out.sort(Comparator.comparingLong((SavedScript s) -> s.savedAtMillis).reversed().thenComparing(s -> s.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        nbt.method_10582("ActiveScript", activeScriptName == null ? "" : activeScriptName);
        class_2499 list = new class_2499();
        for (SavedScript script : scripts.values()) {
            class_2487 e = new class_2487();
            e.method_10582("Name", script.name == null ? "" : script.name);
            e.method_10582("Title", script.title == null ? "" : script.title);
            e.method_10544("SavedAtMillis", script.savedAtMillis);
            class_2499 roles = new class_2499();
            for (String role : script.roles) roles.add(class_2519.method_23256(role));
            e.method_10566("Roles", roles);
            list.add(e);
        }
        nbt.method_10566("Scripts", list);
        return nbt;
    }

    /**
     * A null tag gives an empty library. The type ids 9, 10 and 8 are the NBT list, compound and
     * string types. A later entry whose cleaned name yields an existing key replaces the earlier
     * one.
     */
    public static ScriptLibraryState fromNbt(class_2487 nbt) {
        ScriptLibraryState state = new ScriptLibraryState();
        if (nbt == null) return state;
        state.activeScriptName = nbt.method_10558("ActiveScript");
        if (nbt.method_10573("Scripts", 9)) {
            class_2499 list = nbt.method_10554("Scripts", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                SavedScript script = new SavedScript();
                script.name = cleanName(e.method_10558("Name"));
                script.title = e.method_10558("Title");
                script.savedAtMillis = e.method_10537("SavedAtMillis");
                if (e.method_10573("Roles", 9)) {
                    class_2499 roles = e.method_10554("Roles", 8);
                    for (int r = 0; r < roles.size(); r++) script.roles.add(roles.method_10608(r));
                }
                if (!script.name.isBlank()) state.scripts.put(key(script.name), script);
            }
        }
        return state;
    }

    /**
     * Trims the name, turns each character other than a letter, digit, underscore, dot or hyphen
     * into an underscore, then cuts the result to 40 characters; null becomes "". Example: " my
     * script! " becomes "my_script_".
     */
    public static String cleanName(String name) {
        String clean = name == null ? "" : name.trim();
        clean = clean.replaceAll("[^A-Za-z0-9_.-]", "_");
        return clean.length() > 40 ? clean.substring(0, 40) : clean;
    }

    /**
     * The key is the cleaned name in lowercase, so "Dark_Night" and "dark_night" share one entry.
     */
    private static String key(String name) {
        return cleanName(name).toLowerCase(Locale.ROOT);
    }
}
