/*
 * Keeps one player's cosmetic data: the set of unlocked ids, one selection per CosmeticCategory,
 * clothing selections per slot, a gold balance, per-pet names, two stored UUIDs, a pets-suppressed
 * flag and five pools of redeemable credits. Instances live inside CosmeticsState and are saved
 * and rebuilt through writeNbt and readNbt. petName caches the name that petNames stores for the
 * selected pet, and select, petName(id, name) and readNbt keep the two in step. addCredit fills
 * the credit pools from a reward string, and spendCreditFor drains the category's own pool before
 * the shared any-cosmetic pool.
 */
package com.example.clocktowercosmetics.server;

import com.example.clocktowercosmetics.data.CosmeticCategory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;

/** Per-player cosmetic ownership/selection stored on the overworld PersistentState. */
public final class PlayerCosmetics {
    /**
     * At most one id per category; selecting null removes the key rather than storing null.
     */
    private final Map<CosmeticCategory, class_2960> selected = new EnumMap<>(CosmeticCategory.class);
    /**
     * Keeps insertion order, and slot names are stored exactly as given.
     */
    private final Map<String, class_2960> selectedClothing = new LinkedHashMap<>();
    private final Set<class_2960> owned = new LinkedHashSet<>();
    /**
     * setGold, addGold and spendGold keep this from going below 0. readNbt assigns the stored
     * value directly.
     */
    private int gold;
    private String petName = "";
    /**
     * Keyed by the pet id's string form. Values are trimmed, at most 32 characters and never
     * blank.
     */
    private final Map<String, String> petNames = new LinkedHashMap<>();
    private UUID petUuid;
    private UUID clothingUuid;
    private boolean petsSuppressed;

    private int anyPetCredits;
    private int anyCosmeticCredits;
    private int anyTrailCredits;
    private int anyExecutionCredits;
    private int anyClothingCredits;

    public class_2960 selected(CosmeticCategory category) {
        return selected.get(category);
    }

    public void select(CosmeticCategory category, class_2960 id) {
        if (id == null) selected.remove(category);
        else selected.put(category, id);
        // Selecting a pet copies that pet's stored name, or "" if it has none, and clearing the
        // pet selection clears petName. Other categories leave it untouched.
        if (category == CosmeticCategory.PETS) petName = id == null ? "" : petName(id);
    }

    public class_2960 selectedClothing(String slot) { return selectedClothing.get(slot); }

    public void selectClothing(String slot, class_2960 id) {
        // A blank or null slot is ignored, and a null id clears the slot.
        if (slot == null || slot.isBlank()) return;
        if (id == null) selectedClothing.remove(slot); else selectedClothing.put(slot, id);
    }

    public Map<String, class_2960> selectedClothing() { return Collections.unmodifiableMap(selectedClothing); }

    public boolean owns(class_2960 id) { return owned.contains(id); }

    public boolean unlock(class_2960 id) {
        // Returns false when the id was already owned.
        return owned.add(id);
    }

    public Set<class_2960> owned() {
        return Collections.unmodifiableSet(owned);
    }

    public int gold() { return gold; }

    /**
     * Negative input is clamped, e.g. setGold(-5) leaves 0.
     */
    public void setGold(int gold) { this.gold = Math.max(0, gold); }

    public void resetGold() { this.gold = 0; }

    public void resetAll() {
        selected.clear();
        selectedClothing.clear();
        owned.clear();
        gold = 0;
        petName = "";
        petNames.clear();
        petUuid = null;
        clothingUuid = null;
        petsSuppressed = false;
        anyPetCredits = 0;
        anyCosmeticCredits = 0;
        anyTrailCredits = 0;
        anyExecutionCredits = 0;
        anyClothingCredits = 0;
    }

    /** Resets owned/selected cosmetics without taking away the player's current gold. */
    public void resetCosmeticsKeepGold() {
        // resetAll also zeroes gold, so the balance is saved first and restored afterwards.
        int keptGold = gold;
        resetAll();
        gold = keptGold;
    }

    public void addGold(int amount) {
        // Zero or negative amounts are ignored.
        if (amount > 0) this.gold = Math.max(0, this.gold + amount);
    }

    public boolean spendGold(int amount) {
        // Non-positive amounts succeed without any change. With gold 10, spending 15 returns false
        // and leaves 10, while spending 10 leaves 0.
        if (amount <= 0) return true;
        if (gold < amount) return false;
        gold -= amount;
        return true;
    }

    /** Name of the currently selected pet. */
    public String petName() { return petName == null ? "" : petName; }

    /** Stored name for a specific pet type. */
    public String petName(class_2960 petId) {
        // A null id falls back to the selected pet's name; a pet with no stored name gives "".
        if (petId == null) return petName();
        String specific = petNames.get(petId.toString());
        return specific == null ? "" : specific;
    }

    /**
     * Changes only the cached name, not petNames. If a pet is selected, readNbt later replaces
     * this value with that pet's stored name.
     */
    public void petName(String name) {
        String trimmed = cleanPetNameValue(name);
        petName = trimmed;
    }

    public void petName(class_2960 petId, String name) {
        if (petId == null) {
            petName(name);
            return;
        }
        String clean = cleanPetNameValue(name);
        // A blank name deletes the stored entry. If the renamed pet is the selected one, the
        // cached name follows, including becoming "".
        if (clean.isBlank()) petNames.remove(petId.toString());
        else petNames.put(petId.toString(), clean);
        if (petId.equals(selected(CosmeticCategory.PETS))) petName = clean;
    }

    public Map<String, String> petNames() {
        return Collections.unmodifiableMap(petNames);
    }

    private static String cleanPetNameValue(String name) {
        String trimmed = name == null ? "" : name.trim();
        // Names longer than 32 characters are cut to their first 32.
        if (trimmed.length() > 32) trimmed = trimmed.substring(0, 32);
        return trimmed;
    }

    public UUID petUuid() { return petUuid; }
    public void petUuid(UUID petUuid) { this.petUuid = petUuid; }
    public UUID clothingUuid() { return clothingUuid; }
    public void clothingUuid(UUID clothingUuid) { this.clothingUuid = clothingUuid; }
    public boolean petsSuppressed() { return petsSuppressed; }
    public void petsSuppressed(boolean petsSuppressed) { this.petsSuppressed = petsSuppressed; }

    /**
     * Available credits are the category's own pool plus the shared pool. Any other category, such
     * as DONATE, reports 0.
     */
    public int creditsFor(CosmeticCategory category) {
        return switch (category) {
            case PETS -> anyPetCredits + anyCosmeticCredits;
            case TRAILS -> anyTrailCredits + anyCosmeticCredits;
            case EXECUTION -> anyExecutionCredits + anyCosmeticCredits;
            case CLOTHING -> anyClothingCredits + anyCosmeticCredits;
            default -> 0;
        };
    }

    /**
     * Arrow cases do not fall through. When the category pool is empty, control reaches the shared
     * pool. Example: PETS with 0 pet credits and 2 shared credits leaves 1 shared credit and
     * returns true.
     */
    public boolean spendCreditFor(CosmeticCategory category) {
        switch (category) {
            case PETS -> { if (anyPetCredits > 0) { anyPetCredits--; return true; } }
            case TRAILS -> { if (anyTrailCredits > 0) { anyTrailCredits--; return true; } }
            case EXECUTION -> { if (anyExecutionCredits > 0) { anyExecutionCredits--; return true; } }
            case CLOTHING -> { if (anyClothingCredits > 0) { anyClothingCredits--; return true; } }
            default -> {}
        }
        // DONATE can never draw from the shared pool.
        if (category != CosmeticCategory.DONATE && anyCosmeticCredits > 0) { anyCosmeticCredits--; return true; }
        return false;
    }

    public void addCredit(String reward) {
        // Matching ignores case and surrounding spaces, e.g. " any_effect " becomes ANY_EFFECT and
        // adds an execution credit. Unknown, empty or null rewards all add a shared any-cosmetic
        // credit.
        String r = reward == null ? "" : reward.trim().toUpperCase(Locale.ROOT);
        switch (r) {
            case "ANY_PET" -> anyPetCredits++;
            case "ANY_TRAIL" -> anyTrailCredits++;
            case "ANY_EXECUTION", "ANY_EFFECT" -> anyExecutionCredits++;
            case "ANY_CLOTHING", "ANY_ITEM" -> anyClothingCredits++;
            case "ANY_COSMETIC", "ANY" -> anyCosmeticCredits++;
            default -> anyCosmeticCredits++;
        }
    }

    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("Gold", gold);
        nbt.method_10569("AnyPetCredits", anyPetCredits);
        nbt.method_10569("AnyCosmeticCredits", anyCosmeticCredits);
        nbt.method_10569("AnyTrailCredits", anyTrailCredits);
        nbt.method_10569("AnyExecutionCredits", anyExecutionCredits);
        nbt.method_10569("AnyClothingCredits", anyClothingCredits);

        class_2487 sel = new class_2487();
        // Selections are keyed by each category's id() string.
        for (var e : selected.entrySet()) sel.method_10582(e.getKey().id(), e.getValue().toString());
        nbt.method_10566("Selected", sel);

        class_2487 clothes = new class_2487();
        for (var e : selectedClothing.entrySet()) clothes.method_10582(e.getKey(), e.getValue().toString());
        nbt.method_10566("SelectedClothing", clothes);

        class_2499 ownedList = new class_2499();
        for (class_2960 id : owned) ownedList.add(class_2519.method_23256(id.toString()));
        nbt.method_10566("Owned", ownedList);

        // PetName is written only when non-blank.
        if (!petName().isBlank()) nbt.method_10582("PetName", petName());
        class_2487 petNamesNbt = new class_2487();
        for (var e : petNames.entrySet()) petNamesNbt.method_10582(e.getKey(), e.getValue());
        nbt.method_10566("PetNames", petNamesNbt);
        if (petUuid != null) nbt.method_25927("PetUuid", petUuid);
        if (clothingUuid != null) nbt.method_25927("ClothingUuid", clothingUuid);
        nbt.method_10556("PetsSuppressed", petsSuppressed);
        return nbt;
    }

    public static PlayerCosmetics readNbt(class_2487 nbt) {
        PlayerCosmetics pc = new PlayerCosmetics();
        pc.gold = nbt.method_10550("Gold");
        pc.anyPetCredits = nbt.method_10550("AnyPetCredits");
        pc.anyCosmeticCredits = nbt.method_10550("AnyCosmeticCredits");
        pc.anyTrailCredits = nbt.method_10550("AnyTrailCredits");
        pc.anyExecutionCredits = nbt.method_10550("AnyExecutionCredits");
        pc.anyClothingCredits = nbt.method_10550("AnyClothingCredits");

        class_2487 sel = nbt.method_10562("Selected");
        // Reads one key per known category and skips blank or unparsable values. At this point
        // petNames is still empty, so select sets petName to "".
        for (CosmeticCategory c : CosmeticCategory.values()) {
            String raw = sel.method_10558(c.id());
            if (!raw.isBlank()) {
                class_2960 id = class_2960.method_12829(raw);
                if (id != null) pc.select(c, id);
            }
        }

        class_2487 clothes = nbt.method_10562("SelectedClothing");
        for (String key : clothes.method_10541()) {
            class_2960 id = class_2960.method_12829(clothes.method_10558(key));
            if (id != null) pc.selectClothing(key, id);
        }

        // Ids are added directly to owned rather than through unlock. Unparsable ids are dropped.
        class_2499 ownedList = nbt.method_10554("Owned", 8);
        for (int i = 0; i < ownedList.size(); i++) {
            class_2960 id = class_2960.method_12829(ownedList.method_10608(i));
            if (id != null) pc.owned.add(id);
        }
        // The saved PetName survives only when no pet is selected; otherwise it is replaced
        // further down.
        pc.petName = nbt.method_10558("PetName");
        if (nbt.method_10573("PetNames", 10)) {
            class_2487 pn = nbt.method_10562("PetNames");
            for (String key : pn.method_10541()) {
                // Stored names are cleaned again, and blank ones are dropped.
                String value = cleanPetNameValue(pn.method_10558(key));
                if (!value.isBlank()) pc.petNames.put(key, value);
            }
        }
        // This must run after petNames is loaded, so that the selected pet's stored name overrides
        // both the "" set earlier and the saved PetName.
        class_2960 selectedPet = pc.selected(CosmeticCategory.PETS);
        if (selectedPet != null) pc.petName = pc.petName(selectedPet);
        if (nbt.method_25928("PetUuid")) pc.petUuid = nbt.method_25926("PetUuid");
        if (nbt.method_25928("ClothingUuid")) pc.clothingUuid = nbt.method_25926("ClothingUuid");
        pc.petsSuppressed = nbt.method_10577("PetsSuppressed");
        return pc;
    }
}
