/*
 * Holds, for the whole server, every player's PlayerCosmetics keyed by UUID, together with a table
 * of claim codes. Both are kept in one saved-state object on the overworld under STORAGE_KEY. get
 * loads or creates that object through TYPE, which either builds an empty state or rebuilds one
 * with fromNbt, and method_75 writes both maps back out. Claim codes are always keyed and stored
 * in the form produced by normaliseCode, so lookups that differ in case, spacing or punctuation
 * reach the same entry. Each public method that changes a map calls method_80 afterwards.
 */
package com.example.clocktowercosmetics.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/** Persistent state for all cosmetic ownership, selections and claim codes. */
public final class CosmeticsState extends class_18 {
    public static final String STORAGE_KEY = "clocktower_cosmetics";
    /**
     * The loader ignores the registries argument and reads only the compound.
     */
    public static final class_18.class_8645<CosmeticsState> TYPE = new class_18.class_8645<>(CosmeticsState::new, (nbt, registries) -> fromNbt(nbt), null);

    /**
     * Records are immutable, so redeeming a code replaces its entry with a new record. bound is
     * true only when allowedName holds non-blank text.
     */
    public record ClaimCode(String code, String reward, boolean used, UUID usedBy, String allowedName) {
        public boolean bound() { return allowedName != null && !allowedName.isBlank(); }
    }

    private final Map<UUID, PlayerCosmetics> byUuid = new HashMap<>();
    private final Map<String, ClaimCode> claimCodes = new HashMap<>();

    public static CosmeticsState get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        // Precondition: callers must wait until the overworld exists, or this throws.
        if (overworld == null) throw new IllegalStateException("Overworld not loaded");
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    public PlayerCosmetics getOrCreate(UUID uuid) {
        // method_80 runs only when a new entry is created. Plain lookups of existing players do
        // not call it.
        return byUuid.computeIfAbsent(uuid, u -> { method_80(); return new PlayerCosmetics(); });
    }

    /**
     * Unlike getOrCreate, this returns null for an unknown player and adds nothing.
     */
    public PlayerCosmetics peek(UUID uuid) { return byUuid.get(uuid); }
    /**
     * Returns a new list, so later changes to the map do not alter it.
     */
    public List<UUID> knownPlayers() { return new ArrayList<>(byUuid.keySet()); }

    public void resetPlayer(UUID uuid) {
        // Swaps in a fresh object instead of clearing the old one. Any reference obtained earlier
        // keeps the previous data.
        byUuid.put(uuid, new PlayerCosmetics());
        method_80();
    }

    public void putClaimCode(String code, String reward) {
        putClaimCode(code, reward, "");
    }

    public void putClaimCode(String code, String reward, String allowedName) {
        String clean = normaliseCode(code);
        // Input that normalises to nothing is ignored, e.g. "!!" becomes "".
        if (clean.isBlank()) return;
        String cleanName = cleanAllowedName(allowedName);
        // Re-adding an existing code overwrites it and resets used and usedBy. A null reward
        // defaults to ANY_COSMETIC.
        claimCodes.put(clean, new ClaimCode(clean, reward == null ? "ANY_COSMETIC" : reward.trim(), false, null, cleanName));
        method_80();
    }

    public ClaimCode getCode(String code) { return claimCodes.get(normaliseCode(code)); }
    public boolean hasCode(String code) { return claimCodes.containsKey(normaliseCode(code)); }

    public int unusedCodeCount() {
        int count = 0;
        for (ClaimCode code : claimCodes.values()) if (!code.used()) count++;
        return count;
    }

    public int totalCodeCount() { return claimCodes.size(); }

    public boolean markUsed(String code, UUID user) {
        String clean = normaliseCode(code);
        ClaimCode existing = claimCodes.get(clean);
        // Unknown or already used codes return false, so each code redeems at most once.
        // allowedName is copied over, but this method does not check it against the user.
        if (existing == null || existing.used()) return false;
        claimCodes.put(clean, new ClaimCode(clean, existing.reward(), true, user, existing.allowedName()));
        method_80();
        return true;
    }

    public static String normaliseCode(String code) {
        // Example: " ab-12 x!" trims to "ab-12 x!", uppercases to "AB-12 X!", then loses the space
        // and "!" to give "AB-12X".
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_-]", "");
    }

    public static String cleanAllowedName(String name) {
        String clean = name == null ? "" : name.trim();
        // "-" means no name restriction and becomes "".
        if (clean.equals("-")) return "";
        // Keeps 1 to 16 letters, digits or underscores. Anything else, e.g. "a b" with its space,
        // becomes "", which leaves the code unbound.
        return clean.matches("[A-Za-z0-9_]{1,16}") ? clean : "";
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        // Each player becomes one compound holding the UUID under "Uuid" and
        // PlayerCosmetics.writeNbt output under "Data".
        class_2499 entries = new class_2499();
        for (var e : byUuid.entrySet()) {
            class_2487 entry = new class_2487();
            entry.method_25927("Uuid", e.getKey());
            entry.method_10566("Data", e.getValue().writeNbt());
            entries.add(entry);
        }
        nbt.method_10566("Entries", entries);

        class_2499 codes = new class_2499();
        for (ClaimCode code : claimCodes.values()) {
            class_2487 c = new class_2487();
            c.method_10582("Code", code.code());
            c.method_10582("Reward", code.reward());
            c.method_10556("Used", code.used());
            // UsedBy and AllowedName are written only when set. fromNbt turns their absence back
            // into null and "".
            if (code.usedBy() != null) c.method_25927("UsedBy", code.usedBy());
            if (code.allowedName() != null && !code.allowedName().isBlank()) c.method_10582("AllowedName", code.allowedName());
            codes.add(c);
        }
        nbt.method_10566("ClaimCodes", codes);
        return nbt;
    }

    private static CosmeticsState fromNbt(class_2487 nbt) {
        CosmeticsState state = new CosmeticsState();
        class_2499 list = nbt.method_10554("Entries", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            // Entries without a Uuid are skipped.
            if (entry.method_25928("Uuid")) {
                state.byUuid.put(entry.method_25926("Uuid"), PlayerCosmetics.readNbt(entry.method_10562("Data")));
            }
        }
        class_2499 codes = nbt.method_10554("ClaimCodes", 10);
        for (int i = 0; i < codes.size(); i++) {
            class_2487 c = codes.method_10602(i);
            // Codes are normalised again on load, and blank ones are dropped. Stored names pass
            // through cleanAllowedName, so an invalid name loads as unbound.
            String code = normaliseCode(c.method_10558("Code"));
            if (code.isBlank()) continue;
            UUID usedBy = c.method_25928("UsedBy") ? c.method_25926("UsedBy") : null;
            String allowedName = c.method_10558("AllowedName");
            state.claimCodes.put(code, new ClaimCode(code, c.method_10558("Reward"), c.method_10577("Used"), usedBy, cleanAllowedName(allowedName)));
        }
        return state;
    }
}
