/*
 * Keeps server-side overrides of each built-in map's display name and voting flag, and merges them
 * over the built-in BotcMap defaults whenever maps are read. Callers obtain the single instance
 * through get, which looks it up in the overworld's storage using TYPE, and TYPE rebuilds saved
 * state through fromNbt. Each mutator normalizes the raw id, rejects ids BotcMap does not
 * register, and calls method_80 only when the stored overrides change. method_75 writes the
 * overrides back under a "maps" key, and fromNbt reads that same layout.
 */
package com.example.clocktowerlevels.game.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * 🌟 魔法图录核心档案 (Map Catalog State) 🌟
 *
 * 管理服主定义的地图变体（显示名、是否可投票）。
 *
 * 存储策略：Overworld PersistentState，只存储被配置过的地图条目；
 * 未配置的地图使用内置默认值。
 *
 * ⚠️ 服务端唯一权威：所有地图增删改查均在此处变更变量，
 *    通过 method_80() （即 markDirty）标记脏标志，由 Minecraft 引擎自动序列化。
 */
public final class MapCatalogState extends class_18 {
    /**
     * Used both as the storage key and in get's error message, so renaming it orphans previously
     * saved catalogs.
     */
    public static final String STORAGE_KEY = "clocktower_levels_map_catalog";

    /**
     * Pairs an empty-state factory with fromNbt; the registries argument is ignored because only
     * strings and booleans are stored.
     */
    public static final class_18.class_8645<MapCatalogState> TYPE =
            new class_18.class_8645<MapCatalogState>(
                    MapCatalogState::new,
                    (nbt, registries) -> MapCatalogState.fromNbt(nbt),
                    null
            );

    /**
     * Keyed by normalized id and holding only maps that were configured; insertion order decides
     * the order entries are saved, not the order maps are listed.
     */
    private final Map<String, Entry> overrides = new LinkedHashMap<>();

    // ─── 覆盖条目（显示名与投票状态） ──────────────────────────────────────────

    public record Entry(String displayName, boolean votingEnabled) {}

    // ─── 工厂 ─────────────────────────────────────────────────────────────────

    public static MapCatalogState get(MinecraftServer server) {
        // Fails fast with IllegalStateException instead of returning a detached instance whose
        // changes would never be saved.
        class_3218 overworld = server.method_30002();
        if (overworld == null) {
            throw new IllegalStateException("Overworld not loaded — cannot access " + STORAGE_KEY);
        }
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    // ─── 查询 ─────────────────────────────────────────────────────────────────

    /** 获取合并后的地图条目（内置默认 + 持久化覆盖），未注册 ID 返回 null。 */
    public BotcMap byId(String rawId) {
        String id = BotcMap.normalizeId(rawId);
        BotcMap base = BotcMap.baseById(id);
        if (base == null) return null;
        Entry ov = overrides.get(id);
        // With no override the built-in map is returned unchanged, so defaults show through until
        // a mutator runs.
        return ov == null ? base : BotcMap.withOverrides(base, ov.displayName(), ov.votingEnabled());
    }

    /** 返回所有地图条目（含已禁用），顺序与注册顺序相同。 */
    public Collection<BotcMap> allMaps() {
        List<BotcMap> result = new ArrayList<>();
        // Iterating baseMaps rather than overrides keeps registration order and includes
        // unconfigured maps.
        for (BotcMap base : BotcMap.baseMaps()) {
            Entry ov = overrides.get(base.id);
            result.add(ov == null ? base : BotcMap.withOverrides(base, ov.displayName(), ov.votingEnabled()));
        }
        return Collections.unmodifiableList(result);
    }

    /** 返回 votingEnabled 的地图条目，顺序与注册顺序相同。 */
    public Collection<BotcMap> votingMaps() {
        List<BotcMap> result = new ArrayList<>();
        for (BotcMap m : allMaps()) {
            if (m.votingEnabled) result.add(m);
        }
        return Collections.unmodifiableList(result);
    }

    // ─── 变更（每次调用后自动 markDirty → 触发引擎序列化） ─────────────────────

    /** 配置地图同时写入名称与投票状态。 */
    public boolean configure(String rawId, String displayName, boolean votingEnabled) {
        String id = BotcMap.normalizeId(rawId);
        BotcMap base = BotcMap.baseById(id);
        if (base == null) return false;
        // Falls back to the built-in name, not the current override, so a blank name reverts to
        // the default.
        String name = sanitizeDisplayName(displayName, base.displayName);
        overrides.put(id, new Entry(name, votingEnabled));
        method_80();  // markDirty → 引擎自动序列化到磁盘
        return true;
    }

    /** 仅修改显示名称（保留当前投票状态）。 */
    public boolean rename(String rawId, String displayName) {
        String id = BotcMap.normalizeId(rawId);
        BotcMap current = byId(id);
        if (current == null) return false;
        boolean votingEnabled = current.votingEnabled;
        // The fallback here is the current merged name, so a blank rename keeps whatever name is
        // showing; an override is still written even when nothing changes.
        overrides.put(id, new Entry(sanitizeDisplayName(displayName, current.displayName), votingEnabled));
        method_80();
        return true;
    }

    /** 仅修改投票状态（保留当前显示名称）。 */
    public boolean setVotingEnabled(String rawId, boolean enabled) {
        String id = BotcMap.normalizeId(rawId);
        BotcMap current = byId(id);
        if (current == null) return false;
        // Copies the current name into the override, pinning it even if it was only the built-in
        // default.
        overrides.put(id, new Entry(current.displayName, enabled));
        method_80();
        return true;
    }

    /** 重置为内置默认值（移除持久化覆盖）。未注册 ID 返回 false。 */
    public boolean resetOverride(String rawId) {
        String id = BotcMap.normalizeId(rawId);
        if (!BotcMap.isRegisteredId(id)) return false;
        // Returns true for a registered id with no override but skips method_80, since nothing
        // changed.
        if (overrides.remove(id) != null) method_80();
        return true;
    }

    /**
     * Always equals votingMaps().size().
     */
    public int enabledCount() {
        int count = 0;
        for (BotcMap m : allMaps()) if (m.votingEnabled) count++;
        return count;
    }

    // ─── 内部 ─────────────────────────────────────────────────────────────────

    private static String sanitizeDisplayName(String name, String fallback) {
        if (name == null) return fallback;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return fallback;
        // Caps at 48 UTF-16 chars after trimming, e.g. "  Bluff  " becomes "Bluff" and a 60-char
        // name keeps its first 48.
        if (trimmed.length() > 48) trimmed = trimmed.substring(0, 48);
        return trimmed;
    }

    // ─── NBT 序列化（由 Minecraft 引擎调用） ───────────────────────────────────

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        class_2487 maps = new class_2487();
        for (Map.Entry<String, Entry> e : overrides.entrySet()) {
            class_2487 item = new class_2487();
            item.method_10582("displayName", e.getValue().displayName());
            item.method_10556("votingEnabled", e.getValue().votingEnabled());
            maps.method_10566(e.getKey(), item);
        }
        nbt.method_10566("maps", maps);
        return nbt;
    }

    private static MapCatalogState fromNbt(class_2487 nbt) {
        MapCatalogState state = new MapCatalogState();
        // 10 = compound tag, 1 = byte tag
        if (!nbt.method_10573("maps", 10)) return state;
        class_2487 maps = nbt.method_10562("maps");
        for (String id : maps.method_10541()) {
            // Entries for ids no longer registered, or not stored as compounds, are dropped
            // silently and vanish at the next save.
            if (!BotcMap.isRegisteredId(id) || !maps.method_10573(id, 10)) continue;
            class_2487 item = maps.method_10562(id);
            String name = item.method_10558("displayName");
            // A missing flag falls back to the map's default voting setting rather than false.
            boolean enabled = item.method_10573("votingEnabled", 1)
                    ? item.method_10577("votingEnabled")
                    : BotcMap.baseById(id).defaultVotingEnabled();
            state.overrides.put(id, new Entry(name, enabled));
        }
        return state;
    }
}
