/*
 * Runs the server side of a cosmetics shop: it handles client shop requests, unlocks and equips
 * cosmetics against gold, level, achievement and claim-credit rules, and sends a rebuilt profile
 * compound back to the player. Per-player data lives in CosmeticsState and PlayerCosmetics,
 * fetched per call with CosmeticsState.get(server), and changes to it are followed by
 * state.method_80(). A callback on every fourth server tick keeps each online player's pet,
 * clothing, trail and marked effect in step with their selections. It spawns, moves or discards
 * pet entities found by stored UUID or by marker strings. Admin commands and /claim manage gold,
 * resets, pet suppression and one-use claim codes, which are generated randomly and also written
 * to a text file under the config directory.
 */
package com.example.clocktowercosmetics;

import com.example.clocktowercosmetics.data.CosmeticCategory;
import com.example.clocktowercosmetics.data.CosmeticEntry;
import com.example.clocktowercosmetics.data.CosmeticsCatalog;
import com.example.clocktowercosmetics.net.ClocktowerCosmeticsNetworking;
import com.example.clocktowercosmetics.server.ClocktowerLevelsCompat;
import com.example.clocktowercosmetics.server.CosmeticsState;
import com.example.clocktowercosmetics.server.PlayerCosmetics;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1294;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_4565;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state. The two maps below are keyed by player UUID and shared by the tick and
 * interaction callbacks, all of which are registered once from onInitialize.
 */
public final class ClocktowerCosmeticsMod implements ModInitializer {
    public static final String MOD_ID = "clocktower_cosmetics";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Gold charged by handleRenamePet for a non-blank name; clearing a name costs nothing.
     */
    private static final int PET_NAME_COST = 250;
    /**
     * Players joining who pass the method_64475(2) check are warned when the unused count is at or
     * below this and at least one code exists. For example, 1000 generated and 920 used leaves 80,
     * which triggers the warning.
     */
    private static final int LOW_CODE_WARNING_THRESHOLD = 100;
    private static final SecureRandom CLAIM_RANDOM = new SecureRandom();
    /**
     * randomClaimCode draws each character from this alphabet using CLAIM_RANDOM. It has 32
     * symbols and leaves out I, O, 0 and 1, so 20 characters give 32^20 = 2^100 possible codes.
     */
    private static final char[] CLAIM_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    /**
     * Last position seen by isMoving for each player; each call replaces the entry and compares
     * against the old one.
     */
    private static final Map<UUID, class_243> LAST_TRAIL_POS = new HashMap<>();
    /**
     * Server tick of each player's last accepted pet interaction, read against the 60-tick
     * cooldown in registerPetInteraction.
     */
    private static final Map<UUID, Integer> LAST_PET_TICK = new HashMap<>();

    @Override
    public void onInitialize() {
        // The catalog is filled before any handler or tick callback that reads CosmeticsCatalog is
        // registered.
        CosmeticsCatalog.bootstrap();
        // Common networking setup runs before registerNetworking attaches receivers to the C2S
        // payload ids of the same class.
        ClocktowerCosmeticsNetworking.initCommon();
        registerNetworking();
        registerCommands();
        registerPetInteraction();
        registerPetDamageBlock();
        registerClaimCodeWarning();
        registerTickEffects();
        LOGGER.info("[{}] ready", MOD_ID);
    }

    private static void registerNetworking() {
        // Each receiver only captures the player and server and hands the real work to
        // server.execute, so shop logic, state access and entity changes run as server tasks
        // rather than inside the receive callback.
        ServerPlayNetworking.registerGlobalReceiver(ClocktowerCosmeticsNetworking.C2S_REQUEST_SHOP, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();
            server.execute(() -> sendShopProfile(server, player));
        });

        ServerPlayNetworking.registerGlobalReceiver(ClocktowerCosmeticsNetworking.C2S_SELECT_COSMETIC, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();
            server.execute(() -> handleSelectCosmetic(server, player, payload));
        });

        // Only the requested name string is passed on; cleaning and pricing happen in
        // handleRenamePet.
        ServerPlayNetworking.registerGlobalReceiver(ClocktowerCosmeticsNetworking.C2S_RENAME_PET, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();
            server.execute(() -> handleRenamePet(server, player, payload.name()));
        });
    }

    /**
     * A null player or message sends nothing. Every handler path that sends a notice also ends
     * with sendShopProfile, so the client UI resyncs.
     */
    private static void shopNotice(class_3222 player, String message) {
        if (player != null && message != null) ServerPlayNetworking.send(player, new ClocktowerCosmeticsNetworking.S2CShopNoticePayload(message));
    }

    /**
     * Only an entry whose id path is exactly trails/notes is gated by the parkour_master
     * achievement instead of by level; the namespace is not compared.
     */
    private static boolean isParkourTrail(CosmeticEntry entry) {
        return entry != null && entry.id().method_12832().equals("trails/notes");
    }

    /**
     * Returns true for any other entry, so the achievement lookup only runs for the note trail.
     */
    private static boolean canUseParkourTrail(MinecraftServer server, class_3222 player, CosmeticEntry entry) {
        return !isParkourTrail(entry) || ClocktowerLevelsCompat.hasAchievement(server, player, "parkour_master");
    }

    /**
     * Resolves the category, rejects DONATE and CLOTHING with a notice, then resolves the cosmetic
     * id and requires the lobby and the achievement. It then either toggles off an owned, selected
     * item, or buys an unowned item and selects it. A category credit is spent before the level
     * and gold checks, so credits unlock regardless of level. For example, a level-3 player
     * without a credit selecting an unowned 500g entry with unlockLevel 5 gets "Locked until level
     * 5" and keeps their gold.
     */
    private static void handleSelectCosmetic(
            MinecraftServer server,
            class_3222 player,
            ClocktowerCosmeticsNetworking.C2SSelectCosmeticPayload payload
    ) {
        CosmeticCategory category = CosmeticCategory.byId(payload.category());

        if (category == CosmeticCategory.DONATE) {
            shopNotice(player, "Use /claim <code> to redeem donation rewards.");
            sendShopProfile(server, player);
            return;
        }

        if (category == CosmeticCategory.CLOTHING) {
            shopNotice(player, "Clothing is coming soon.");
            sendShopProfile(server, player);
            return;
        }

        class_2960 id = class_2960.method_12829(payload.cosmeticId());
        CosmeticEntry entry = id == null ? null : CosmeticsCatalog.byId(id);

        // An unparsable id, an id not in the catalog, or an entry whose category differs from the
        // payload's category ends the request silently, with no notice and no profile resend.
        if (entry == null || entry.category() != category) {
            return;
        }

        // Lobby gating comes before any purchase or toggle, so nothing is bought or unequipped
        // outside the lobby.
        if (!ClocktowerLevelsCompat.canChangeCosmetics(server)) {
            shopNotice(player, "Cosmetics can only be changed in the lobby.");
            sendShopProfile(server, player);
            return;
        }

        // Level is read once here and used only by the unlock-level check in the purchase path.
        int level = ClocktowerLevelsCompat.levelOf(server, player);
        if (!canUseParkourTrail(server, player, entry)) {
            shopNotice(player, "Complete Parkour Master to unlock Note Trail.");
            sendShopProfile(server, player);
            return;
        }

        CosmeticsState state = CosmeticsState.get(server);
        PlayerCosmetics pc = state.getOrCreate(player.method_5667());

        // An item that is both owned and currently selected acts as a toggle and is unequipped. An
        // owned but unselected item is selected again without any charge.
        boolean alreadyOwned = pc.owns(id);
        boolean selectedNow = isSelected(pc, entry);

        if (alreadyOwned && selectedNow) {
            if (category == CosmeticCategory.PETS) {
                // despawnPet removes the entity found through the stored pet UUID and clears that
                // UUID. With the selection then null, managePet spawns nothing.
                despawnPet(server, pc);
                pc.select(CosmeticCategory.PETS, null);
            } else if (category == CosmeticCategory.CLOTHING) {
                pc.selectClothing(entry.slot(), null);
                despawnClothing(server, pc);
            } else {
                pc.select(category, null);
            }
            state.method_80();
            shopNotice(player, "Unequipped " + entry.displayName().getString() + ".");
            sendShopProfile(server, player);
            return;
        }

        if (!alreadyOwned) {
            // Only when spendCreditFor reports a consumed credit are the achievement, level and
            // gold checks skipped.
            boolean paidByCredit = pc.spendCreditFor(category);
            if (!paidByCredit) {
                if (requiresParkourMaster(entry) && !parkourMasterMet(server, player)) {
                    shopNotice(player, "Complete Parkour Master to unlock Note Trail.");
                    sendShopProfile(server, player);
                    return;
                }
                if (level < entry.unlockLevel()) {
                    shopNotice(player, "Locked until level " + entry.unlockLevel() + ".");
                    sendShopProfile(server, player);
                    return;
                }
                // A failed spendGold leaves the item locked. For example, a player with 180g
                // facing a 250g price gets "You need 250g to unlock this."
                if (!pc.spendGold(entry.priceGold())) {
                    shopNotice(player, "You need " + entry.priceGold() + "g to unlock this.");
                    sendShopProfile(server, player);
                    return;
                }
            }
            // Unlocking happens only after payment succeeds and then falls through to selection,
            // so a purchase also equips the item.
            pc.unlock(id);
            shopNotice(player, "Unlocked " + entry.displayName().getString() + (paidByCredit ? " with a claim credit." : " for " + entry.priceGold() + "g."));
        }

        if (category == CosmeticCategory.PETS) {
            // Switching to a different pet discards the old entity, and managePet spawns the new
            // type on a later pass. Selecting the same id again keeps the existing entity.
            class_2960 previous = pc.selected(CosmeticCategory.PETS);
            if (previous != null && !previous.equals(id)) despawnPet(server, pc);
            pc.select(CosmeticCategory.PETS, id);
        } else if (category == CosmeticCategory.CLOTHING) {
            pc.selectClothing(entry.slot(), id);
            despawnClothing(server, pc);
        } else {
            pc.select(category, id);
        }

        // A single state.method_80() call follows all the unlock, payment and selection changes
        // above.
        state.method_80();
        shopNotice(player, "Selected " + entry.displayName().getString() + ".");
        sendShopProfile(server, player);
    }

    /**
     * Naming is lobby-only and applies to the currently selected pet id. Names are stored per pet
     * id in PlayerCosmetics, so each owned pet keeps its own name.
     */
    private static void handleRenamePet(MinecraftServer server, class_3222 player, String requestedName) {
        if (!ClocktowerLevelsCompat.canChangeCosmetics(server)) {
            shopNotice(player, "Pet names can only be changed in the lobby.");
            sendShopProfile(server, player);
            return;
        }

        CosmeticsState state = CosmeticsState.get(server);
        PlayerCosmetics pc = state.getOrCreate(player.method_5667());
        class_2960 pet = pc.selected(CosmeticCategory.PETS);
        if (pet == null) {
            shopNotice(player, "Select a pet before naming it.");
            sendShopProfile(server, player);
            return;
        }

        // A name that cleans to blank clears the stored name for free; any other name costs
        // PET_NAME_COST, charged before the name is stored. For example, "!!!" cleans to "" and
        // clears the name, while "Mr. Whiskers!" becomes "Mr Whiskers" for 250g.
        String clean = cleanPetName(requestedName);
        if (clean.isBlank()) {
            pc.petName(pet, "");
            state.method_80();
            // updateExistingPetName applies the change to the live entity now instead of waiting
            // for the tick loop to reapply it.
            updateExistingPetName(server, pc);
            sendShopProfile(server, player);
            return;
        }

        if (!pc.spendGold(PET_NAME_COST)) {
            shopNotice(player, "You need " + PET_NAME_COST + "g to name your pet.");
            sendShopProfile(server, player);
            return;
        }
        pc.petName(pet, clean);
        state.method_80();
        updateExistingPetName(server, pc);
        shopNotice(player, "Pet renamed to " + clean + ".");
        sendShopProfile(server, player);
    }

    /**
     * Clothing is tracked per slot; other categories hold one id each. Because equals is called on
     * entry.id(), a null selection counts as not selected.
     */
    private static boolean isSelected(PlayerCosmetics pc, CosmeticEntry entry) {
        if (entry.category() == CosmeticCategory.CLOTHING) {
            class_2960 selected = pc.selectedClothing(entry.slot());
            return entry.id().equals(selected);
        }
        return entry.id().equals(pc.selected(entry.category()));
    }

    /**
     * Applies the same path test as isParkourTrail; it is used inside the purchase path of
     * handleSelectCosmetic.
     */
    private static boolean requiresParkourMaster(CosmeticEntry entry) {
        return entry != null && entry.id().method_12832().equals("trails/notes");
    }

    private static boolean parkourMasterMet(MinecraftServer server, class_3222 player) {
        return ClocktowerLevelsCompat.hasAchievement(server, player, "parkour_master");
    }

    /**
     * Keeps only ASCII letters, digits, space, underscore, apostrophe and hyphen, trims, then caps
     * the result at 32 characters. Trimming runs before the cut, so a long name can end in a
     * space. Null becomes empty, which the caller treats as clearing the name.
     */
    private static String cleanPetName(String raw) {
        if (raw == null) return "";
        String clean = raw.replaceAll("[^A-Za-z0-9 _'-]", "").trim();
        return clean.length() > 32 ? clean.substring(0, 32) : clean;
    }

    /**
     * Registers /ccosmetics, gated by src.method_9259(2), with gold, reset, code and pet
     * subcommands. It also registers /claim without that gate. Each executes returns a count:
     * players affected, codes generated, unused codes, or 1. The generate subcommand accepts 1 to
     * 1000 codes with an empty name, while generatefor always makes one code bound to the given
     * name.
     */
    private static void registerCommands() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(class_2170.method_9247("ccosmetics")
                    .requires(src -> src.method_9259(2))
                    .then(class_2170.method_9247("gold")
                            .then(class_2170.method_9247("add")
                                    .then(class_2170.method_9244("targets", class_2186.method_9308())
                                            .then(class_2170.method_9244("amount", IntegerArgumentType.integer(0))
                                                    .executes(ctx -> {
                                                        // An amount of 0 passes the argument bound, but
                                                        // grantGoldNow returns early for it, so "add 0"
                                                        // changes nothing yet still reports the number of
                                                        // targets.
                                                        Collection<class_3222> players = class_2186.method_9312(ctx, "targets");
                                                        int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                        for (class_3222 p : players) {
                                                            grantGoldNow(ctx.getSource().method_9211(), p.method_5667(), amount, "command", true);
                                                        }
                                                        return players.size();
                                                    }))))
                            .then(class_2170.method_9247("set")
                                    .then(class_2170.method_9244("targets", class_2186.method_9308())
                                            .then(class_2170.method_9244("amount", IntegerArgumentType.integer(0))
                                                    .executes(ctx -> {
                                                        Collection<class_3222> players = class_2186.method_9312(ctx, "targets");
                                                        int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                        // "set" overwrites gold for each target and resends
                                                        // each profile, then calls state.method_80() once
                                                        // after the loop.
                                                        CosmeticsState state = CosmeticsState.get(ctx.getSource().method_9211());
                                                        for (class_3222 p : players) {
                                                            state.getOrCreate(p.method_5667()).setGold(amount);
                                                            sendShopProfile(ctx.getSource().method_9211(), p);
                                                        }
                                                        state.method_80();
                                                        return players.size();
                                                    })))))
                    .then(class_2170.method_9247("reset")
                            .then(class_2170.method_9244("targets", class_2186.method_9308())
                                    .executes(ctx -> resetCosmeticsFor(ctx.getSource(), class_2186.method_9312(ctx, "targets")))))
                    .then(class_2170.method_9247("reset-all")
                            .executes(ctx -> resetAllCosmetics(ctx.getSource())))
                    .then(class_2170.method_9247("code")
                            .then(class_2170.method_9247("add")
                                    .then(class_2170.method_9244("code", StringArgumentType.string())
                                            .then(class_2170.method_9244("reward", StringArgumentType.string())
                                                    .executes(ctx -> {
                                                        String code = StringArgumentType.getString(ctx, "code");
                                                        String reward = StringArgumentType.getString(ctx, "reward");
                                                        // The code is passed on as typed; the feedback shows
                                                        // the form returned by CosmeticsState.normaliseCode.
                                                        CosmeticsState.get(ctx.getSource().method_9211()).putClaimCode(code, reward);
                                                        ctx.getSource().method_9226(() -> class_2561.method_43470("Added claim code " + CosmeticsState.normaliseCode(code) + " -> " + reward), true);
                                                        return 1;
                                                    }))))
                            .then(class_2170.method_9247("addfor")
                                    .then(class_2170.method_9244("player", StringArgumentType.word())
                                            .then(class_2170.method_9244("code", StringArgumentType.string())
                                                    .then(class_2170.method_9244("reward", StringArgumentType.string())
                                                            .executes(ctx -> {
                                                                String playerName = StringArgumentType.getString(ctx, "player");
                                                                String code = StringArgumentType.getString(ctx, "code");
                                                                String reward = StringArgumentType.getString(ctx, "reward");
                                                                // Works like add, with the player name passed as a
                                                                // third argument; claimCode compares it
                                                                // case-insensitively with the claimer's profile
                                                                // name.
                                                                CosmeticsState.get(ctx.getSource().method_9211()).putClaimCode(code, reward, playerName);
                                                                ctx.getSource().method_9226(() -> class_2561.method_43470("Added bound claim code " + CosmeticsState.normaliseCode(code) + " for " + playerName + " -> " + reward), true);
                                                                return 1;
                                                            })))))
                            .then(class_2170.method_9247("generate")
                                    .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 1000))
                                            .then(class_2170.method_9244("reward", StringArgumentType.string())
                                                    .executes(ctx -> generateClaimCodes(
                                                            ctx.getSource(),
                                                            IntegerArgumentType.getInteger(ctx, "count"),
                                                            StringArgumentType.getString(ctx, "reward"),
                                                            ""
                                                    )))))
                            .then(class_2170.method_9247("generatefor")
                                    .then(class_2170.method_9244("player", StringArgumentType.word())
                                            .then(class_2170.method_9244("reward", StringArgumentType.string())
                                                    .executes(ctx -> generateClaimCodes(
                                                            ctx.getSource(),
                                                            1,
                                                            StringArgumentType.getString(ctx, "reward"),
                                                            StringArgumentType.getString(ctx, "player")
                                                    )))))
                            .then(class_2170.method_9247("count")
                                    .executes(ctx -> {
                                        // Reports unused against total codes and returns the
                                        // unused count as the command result.
                                        CosmeticsState state = CosmeticsState.get(ctx.getSource().method_9211());
                                        ctx.getSource().method_9226(
                                                () -> class_2561.method_43470("Claim codes: " + state.unusedCodeCount() + " unused / " + state.totalCodeCount() + " total"),
                                                false
                                        );
                                        return state.unusedCodeCount();
                                    })))
                    .then(class_2170.method_9247("pet")
                            .then(class_2170.method_9247("clear-self")
                                    .executes(ctx -> {
                                        // The player from method_9207 is the one acted on; the
                                        // clearing itself is deferred through clearPetSelection's
                                        // server.execute.
                                        class_3222 player = ctx.getSource().method_9207();
                                        clearPetSelection(ctx.getSource().method_9211(), player.method_5667());
                                        return 1;
                                    }))
                            .then(class_2170.method_9247("suppress")
                                    .then(class_2170.method_9244("targets", class_2186.method_9308())
                                            .then(class_2170.method_9244("enabled", BoolArgumentType.bool())
                                                    .executes(ctx -> {
                                                        // With enabled true, the pet and clothing of each
                                                        // target are removed. False only lifts the flag and
                                                        // lets the tick loop spawn the pet again.
                                                        boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                                        Collection<class_3222> players = class_2186.method_9312(ctx, "targets");
                                                        for (class_3222 p : players) {
                                                            setPetsSuppressed(ctx.getSource().method_9211(), p.method_5667(), enabled);
                                                        }
                                                        return players.size();
                                                    }))))));

            // /claim has no requires gate, so any player source can redeem a code; claimCode does
            // all the validation.
            dispatcher.register(class_2170.method_9247("claim")
                    .then(class_2170.method_9244("code", StringArgumentType.string())
                            .executes(ctx -> {
                                class_3222 player = ctx.getSource().method_9207();
                                return claimCode(ctx.getSource().method_9211(), player, StringArgumentType.getString(ctx, "code"));
                            })));
        });
    }

    private static void registerClaimCodeWarning() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;

            // Remove every cosmetic pet owned by this player in every world at join.
            CosmeticsState state = CosmeticsState.get(server);
            PlayerCosmetics pc = state.getOrCreate(player.method_5667());
            // Clearing petUuid after the sweep means managePet finds no pet on its next pass and
            // spawns a fresh one.
            despawnAllPetsFor(server, player.method_5667());
            pc.petUuid(null);
            state.method_80();

            // Only players passing method_64475(2) see the low-stock warning, and nothing is shown
            // while no codes exist at all.
            if (!player.method_64475(2)) return;
            int unused = state.unusedCodeCount();
            if (state.totalCodeCount() > 0 && unused <= LOW_CODE_WARNING_THRESHOLD) {
                player.method_7353(class_2561.method_43470("Only " + unused + " unused cosmetics claim codes remain. Generate more with /ccosmetics code generate 1000 ANY_COSMETIC.")
                        .method_27692(class_124.field_1054), false);
            }
        });

        // Backup cleanup when the player leaves.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // despawnPet removes the pet tracked by UUID and clears that UUID; the marker sweep
            // then removes any other pet carrying this owner's marker.
            UUID uuid = handler.field_14140.method_5667();
            CosmeticsState state = CosmeticsState.get(server);
            PlayerCosmetics pc = state.getOrCreate(uuid);
            despawnPet(server, pc);
            despawnAllPetsFor(server, uuid);
            state.method_80();
        });
    }

    /**
     * Each code is redrawn until state.hasCode no longer reports it, then stored at once with the
     * reward and the optional bound name. The file is written only after all codes are stored. If
     * the write fails, the codes can still be claimed and the reported path is the placeholder.
     */
    private static int generateClaimCodes(class_2168 source, int count, String reward, String allowedName) {
        CosmeticsState state = CosmeticsState.get(source.method_9211());
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String code;
            do { code = randomClaimCode(); } while (state.hasCode(code));
            state.putClaimCode(code, reward, allowedName);
            codes.add(code);
        }

        Path path = writeGeneratedCodesFile(codes, reward, allowedName);
        String cleanName = CosmeticsState.cleanAllowedName(allowedName);
        source.method_9226(() -> class_2561.method_43470("Generated " + codes.size() + " claim code" + (codes.size() == 1 ? "" : "s")
                + (cleanName.isBlank() ? "" : " for " + cleanName) + ". Saved to " + path.toAbsolutePath()), true);
        // A single code, as from generatefor, is also echoed to the command source; larger batches
        // appear only in the file.
        if (codes.size() == 1) {
            source.method_9226(() -> class_2561.method_43470("Code: " + codes.get(0)), false);
        }
        return codes.size();
    }

    /**
     * Builds 20 characters from CLAIM_CHARS with a dash before positions 5, 10 and 15, giving four
     * groups of five and 23 characters in total, shaped XXXXX-XXXXX-XXXXX-XXXXX.
     */
    private static String randomClaimCode() {
        StringBuilder sb = new StringBuilder(23);
        for (int i = 0; i < 20; i++) {
            if (i > 0 && i % 5 == 0) sb.append('-');
            sb.append(CLAIM_CHARS[CLAIM_RANDOM.nextInt(CLAIM_CHARS.length)]);
        }
        return sb.toString();
    }

    /**
     * Writes claim-codes-<yyyyMMdd-HHmmss>[-name].txt under the config directory. The file holds a
     * header with the reward, the optional bound name and the timestamp, then a blank line, then
     * one code per line. Files.write without options creates or truncates, so two batches with the
     * same name in the same second share one file. Any exception is logged and a placeholder path
     * is returned instead of failing the command.
     */
    private static Path writeGeneratedCodesFile(List<String> codes, String reward, String allowedName) {
        try {
            Path dir = FabricLoader.getInstance().getConfigDir().resolve("clocktower-cosmetics-claim-codes");
            Files.createDirectories(dir);
            String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
            String cleanName = CosmeticsState.cleanAllowedName(allowedName);
            Path file = dir.resolve("claim-codes-" + timestamp + (cleanName.isBlank() ? "" : "-" + cleanName) + ".txt");
            List<String> lines = new ArrayList<>();
            lines.add("Reward: " + reward);
            if (!cleanName.isBlank()) lines.add("Bound to Minecraft name: " + cleanName);
            lines.add("Generated: " + timestamp);
            lines.add("");
            for (String code : codes) lines.add(code);
            Files.write(file, lines, StandardCharsets.UTF_8);
            return file;
        } catch (Exception e) {
            LOGGER.warn("Failed to write generated claim code file", e);
            return Path.of("<failed-to-write-claim-codes>");
        }
    }

    /**
     * Rejects codes in this order: unknown, already used, then bound to a name different from the
     * method_7334 profile name, compared ignoring case. A reward that resolves to a catalog entry
     * unlocks it. Any other reward string, such as ANY_COSMETIC from the low-stock hint, is added
     * as a credit through pc.addCredit.
     */
    private static int claimCode(MinecraftServer server, class_3222 player, String rawCode) {
        CosmeticsState state = CosmeticsState.get(server);
        CosmeticsState.ClaimCode code = state.getCode(rawCode);
        if (code == null) {
            player.method_7353(class_2561.method_43470("That claim code does not exist."), false);
            return 0;
        }
        if (code.used()) {
            player.method_7353(class_2561.method_43470("That claim code has already been used."), false);
            return 0;
        }
        if (code.bound() && !code.allowedName().equalsIgnoreCase(player.method_7334().getName())) {
            player.method_7353(class_2561.method_43470("That claim code belongs to another Minecraft account."), false);
            return 0;
        }

        PlayerCosmetics pc = state.getOrCreate(player.method_5667());
        String reward = code.reward();
        class_2960 id = class_2960.method_12829(reward);
        CosmeticEntry entry = id == null ? null : CosmeticsCatalog.byId(id);
        if (entry != null) {
            // Claiming only adds ownership and does not select the item. Unlocking an id the
            // player already owns still uses up the code.
            pc.unlock(entry.id());
            player.method_7353(class_2561.method_43470("Claimed " + entry.displayName().getString() + "."), false);
        } else {
            pc.addCredit(reward);
            player.method_7353(class_2561.method_43470("Claimed a " + reward + " shop credit."), false);
        }

        // The code is marked used only after the reward is applied; the state is then saved with
        // method_80 and the profile resent.
        state.markUsed(rawCode, player.method_5667());
        state.method_80();
        sendShopProfile(server, player);
        return 1;
    }

    /**
     * Entry point for other code. Non-positive amounts, a null server or a null uuid are dropped;
     * otherwise grantGoldNow runs as a server task with notification on.
     */
    public static void grantGold(MinecraftServer server, UUID uuid, int amount, String reason) {
        if (server == null || uuid == null || amount <= 0) return;
        server.execute(() -> grantGoldNow(server, uuid, amount, reason, true));
    }

    /**
     * Setting the flag removes both pet and clothing at once. While it is set, managePet keeps
     * despawning the pet and manageClothing clears worn items on each pass. Offline players are
     * updated in storage only.
     */
    public static void setPetsSuppressed(MinecraftServer server, UUID uuid, boolean suppressed) {
        if (server == null || uuid == null) return;
        server.execute(() -> {
            CosmeticsState state = CosmeticsState.get(server);
            PlayerCosmetics pc = state.getOrCreate(uuid);
            pc.petsSuppressed(suppressed);
            if (suppressed) {
                despawnPet(server, pc);
                despawnClothing(server, pc);
            }
            state.method_80();

            class_3222 player = server.method_3760().method_14602(uuid);
            if (player != null) sendShopProfile(server, player);
        });
    }

    /**
     * Discards the pet, clears the pet selection and also lifts suppression, so it undoes
     * setPetsSuppressed(true) as well.
     */
    public static void clearPetSelection(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return;
        server.execute(() -> {
            CosmeticsState state = CosmeticsState.get(server);
            PlayerCosmetics pc = state.getOrCreate(uuid);
            despawnPet(server, pc);
            pc.select(CosmeticCategory.PETS, null);
            pc.petsSuppressed(false);
            state.method_80();

            class_3222 player = server.method_3760().method_14602(uuid);
            if (player != null) sendShopProfile(server, player);
        });
    }


    /**
     * Resets each online target with a chat notice and reports the number of targets.
     */
    private static int resetCosmeticsFor(class_2168 source, Collection<class_3222> players) {
        MinecraftServer server = source.method_9211();
        for (class_3222 player : players) resetPlayerCosmeticsNow(server, player.method_5667(), true);
        source.method_9226(() -> class_2561.method_43470("Reset cosmetics, gold, pet names, credits, and selections for " + players.size() + " player(s)."), true);
        return players.size();
    }

    /**
     * Uses CosmeticsState.knownPlayers, so offline players with stored data are reset too, without
     * chat notices.
     */
    private static int resetAllCosmetics(class_2168 source) {
        MinecraftServer server = source.method_9211();
        CosmeticsState state = CosmeticsState.get(server);
        List<UUID> known = state.knownPlayers();
        for (UUID uuid : known) resetPlayerCosmeticsNow(server, uuid, false);
        source.method_9226(() -> class_2561.method_43470("Reset cosmetics, gold, pet names, credits, and selections for all stored players (" + known.size() + ")."), true);
        return known.size();
    }

    /**
     * peek is used instead of getOrCreate, so resetting an unknown UUID creates no record.
     * Entities are removed before resetPlayer because despawnPet and despawnClothing read the pet
     * and clothing UUIDs from the existing record.
     */
    private static void resetPlayerCosmeticsNow(MinecraftServer server, UUID uuid, boolean notify) {
        if (server == null || uuid == null) return;
        CosmeticsState state = CosmeticsState.get(server);
        PlayerCosmetics existing = state.peek(uuid);
        if (existing != null) {
            despawnPet(server, existing);
            despawnClothing(server, existing);
        }

        class_3222 player = server.method_3760().method_14602(uuid);
        // Worn clothing is cleared directly on online players, since it consists of stacks set by
        // equipPlayerClothing rather than tracked entities.
        if (player != null) clearPlayerClothing(player);

        state.resetPlayer(uuid);
        state.method_80();
        if (player != null) {
            if (notify) player.method_7353(class_2561.method_43470("Your cosmetics, gold, pet names, and selections were reset."), false);
            sendShopProfile(server, player);
        }
    }

    /**
     * Shared by the gold add command and grantGold. It repeats the argument checks because the
     * command path calls it directly.
     */
    private static void grantGoldNow(MinecraftServer server, UUID uuid, int amount, String reason, boolean notify) {
        if (server == null || uuid == null || amount <= 0) return;
        CosmeticsState state = CosmeticsState.get(server);
        PlayerCosmetics pc = state.getOrCreate(uuid);
        pc.addGold(amount);
        state.method_80();
        class_3222 player = server.method_3760().method_14602(uuid);
        if (player != null) {
            if (notify) player.method_7353(class_2561.method_43470("+" + amount + "g"), false);
            sendShopProfile(server, player);
        }
    }

    /**
     * Builds the compound sent to the client: level, gold, canChange, the current pet's name plus
     * all per-pet names, the selected id per category (left out when none), per-slot clothing,
     * credits per category id, and the id lists. For example, at level 7 an entry with unlockLevel
     * 10 is left out of available but still listed in owned if it was claimed.
     */
    public static void sendShopProfile(MinecraftServer server, class_3222 player) {
        int level = ClocktowerLevelsCompat.levelOf(server, player);
        PlayerCosmetics pc = CosmeticsState.get(server).getOrCreate(player.method_5667());
        class_2487 profile = new class_2487();
        profile.method_10569("level", level);
        profile.method_10569("gold", pc.gold());
        class_2960 currentPet = pc.selected(CosmeticCategory.PETS);
        profile.method_10582("petName", currentPet == null ? "" : pc.petName(currentPet));
        class_2487 petNames = new class_2487();
        for (Map.Entry<String, String> e : pc.petNames().entrySet()) petNames.method_10582(e.getKey(), e.getValue());
        profile.method_10566("petNames", petNames);
        // canChange carries the same ClocktowerLevelsCompat check that the handlers enforce before
        // any change.
        profile.method_10556("canChange", ClocktowerLevelsCompat.canChangeCosmetics(server));

        class_2487 selected = new class_2487();
        for (CosmeticCategory c : CosmeticCategory.values()) {
            class_2960 id = pc.selected(c);
            if (id != null) selected.method_10582(c.id(), id.toString());
        }
        profile.method_10566("selected", selected);

        class_2487 clothing = new class_2487();
        for (Map.Entry<String, class_2960> e : pc.selectedClothing().entrySet()) {
            clothing.method_10582(e.getKey(), e.getValue().toString());
        }
        profile.method_10566("selectedClothing", clothing);

        class_2487 credits = new class_2487();
        for (CosmeticCategory c : CosmeticCategory.values()) credits.method_10569(c.id(), pc.creditsFor(c));
        profile.method_10566("credits", credits);

        class_2499 available = new class_2499();
        class_2499 owned = new class_2499();
        for (CosmeticEntry e : CosmeticsCatalog.all()) {
            // The note trail is available by achievement alone; every other entry is available
            // once level reaches its unlockLevel.
            if (isParkourTrail(e)) {
                if (ClocktowerLevelsCompat.hasAchievement(server, player, "parkour_master")) {
                    available.add(class_2519.method_23256(e.id().toString()));
                }
            } else if (level >= e.unlockLevel()) {
                available.add(class_2519.method_23256(e.id().toString()));
            }
            if (pc.owns(e.id())) owned.add(class_2519.method_23256(e.id().toString()));
        }
        profile.method_10566("available", available);
        // The same list is stored under both "available" and "unlocked"; "owned" is filled
        // independently of availability.
        profile.method_10566("unlocked", available);
        profile.method_10566("owned", owned);

        ServerPlayNetworking.send(player, new ClocktowerCosmeticsNetworking.S2CShopProfilePayload(profile));
    }

    /**
     * Each online player gets a record through getOrCreate, followed by pet, clothing, trail and
     * marked-effect upkeep in that order.
     */
    private static void registerTickEffects() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Work runs only on ticks whose count is a multiple of 4, which at the standard 20
            // ticks per second is five passes a second.
            if (server.method_3780() % 4 != 0) return;
            CosmeticsState state = CosmeticsState.get(server);
            for (class_3222 player : server.method_3760().method_14571()) {
                PlayerCosmetics pc = state.getOrCreate(player.method_5667());
                managePet(server, player, pc);
                manageClothing(server, player, pc);
                // Trails only show for players who are not dead-like and are moving horizontally.
                // While a player is dead-like, isMoving is skipped, so its stored position stays
                // at the last sample taken before.
                if (!isOwnerDeadLike(player) && isMoving(player)) {
                    spawnTrail(player, pc.selected(CosmeticCategory.TRAILS));
                }
                // The marked effect keys off the clock.marked string in method_5752 and uses the
                // player's EXECUTION selection; spawnMarkedEffect falls back to flame when that
                // selection is null.
                if (player.method_5752().contains("clock.marked")) {
                    spawnMarkedEffect(player, pc.selected(CosmeticCategory.EXECUTION));
                }
            }
        });
    }


    /**
     * Reacts only when the world's field_9236 is false and the interacting player's owner marker
     * is on the entity; other entities, and other players' pets, return field_5811. The marker is
     * built as ctcos_owner_ plus method_5845 without dashes, the same way spawnPet writes it.
     */
    private static void registerPetInteraction() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (world.field_9236 || !(player instanceof class_3222 sp)) return class_1269.field_5811;
            // Only the owner's own cosmetic pet reacts to being petted.
            String ownerTag = "ctcos_owner_" + sp.method_5845().replace("-", "");
            if (!entity.method_5752().contains(ownerTag)) return class_1269.field_5811;

            if (isOwnerDeadLike(sp)) return class_1269.field_5811;
            // The cooldown is 60 ticks, and the default of -1000 lets a player's first interaction
            // through. An interaction inside the window returns field_5812 with no effect, the
            // same result as an accepted one.
            final int cooldown = 60; // 3 seconds
            int now = sp.method_5682().method_3780();
            int last = LAST_PET_TICK.getOrDefault(sp.method_5667(), -1000);
            if (now - last < cooldown) return class_1269.field_5812;
            LAST_PET_TICK.put(sp.method_5667(), now);

            // Emits six particles 0.7 above the pet, then makes the method_8396 call at the pet's
            // method_24515 position.
            class_3218 w = sp.method_51469();
            w.method_65096(class_2398.field_11201, entity.method_23317(), entity.method_23318() + 0.7, entity.method_23321(), 6, 0.25, 0.2, 0.25, 0.02);
            w.method_8396(null, entity.method_24515(), class_3417.field_14741, class_3419.field_15248, 0.5F, 1.2F);
            return class_1269.field_5812;
        });
    }

    /**
     * Entities carrying either cosmetic marker refuse attacks by returning field_5814, and refuse
     * all other damage through ALLOW_DAMAGE returning false; both paths call method_5684(true) on
     * the entity again.
     */
    private static void registerPetDamageBlock() {
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!entity.method_5752().contains("clocktower_cosmetic_pet") && !entity.method_5752().contains("clocktower_cosmetic_clothing")) return class_1269.field_5811;
            entity.method_5684(true);
            return class_1269.field_5814;
        });

        // Extra safety for damage that does not go through attack events.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!entity.method_5752().contains("clocktower_cosmetic_pet") && !entity.method_5752().contains("clocktower_cosmetic_clothing")) return true;
            entity.method_5684(true);
            return false;
        });
    }

    /**
     * Despawns the pet when pets are suppressed or the selection maps to no type. Otherwise it
     * looks the pet up by UUID and respawns it when missing, removed per method_31481, in a
     * different world from the player, or of the wrong type.
     */
    private static void managePet(MinecraftServer server, class_3222 player, PlayerCosmetics pc) {
        if (pc.petsSuppressed()) {
            despawnPet(server, pc);
            return;
        }

        class_2960 selected = pc.selected(CosmeticCategory.PETS);
        class_1299<?> type = petType(selected);
        if (type == null) {
            despawnPet(server, pc);
            return;
        }

        class_1297 pet = findPet(server, pc.petUuid());
        // No new pet is spawned while the player carries a parrot on a shoulder.
        if ((pet != null && !pet.method_31481()) || !hasShoulderPet(player, selected)) {
            // A wrong-world or wrong-type pet is discarded first. spawnPet stores the new UUID,
            // and state.method_80() follows.
            if (pet == null || pet.method_31481() || pet.method_37908() != player.method_37908() || pet.method_5864() != type) {
                if (pet != null) pet.method_31472();
                pet = spawnPet(player, pc, type, selected);
                CosmeticsState.get(server).method_80();
            }
            if (pet == null) return;

            // Name, method_5684(true), method_5803(false), method_6033 with the method_6063 value,
            // and tameCosmeticPet are applied again on every pass, not only at spawn.
            updatePetName(pet, pc);
            pet.method_5684(true);
            pet.method_5803(false);
            if (pet instanceof class_1309 living) {
                living.method_6033(living.method_6063());
            }
            tameCosmeticPet(pet, player);

            // While the owner is dead-like, the pet is held at the seat from
            // seatLocationForPlayer. It is moved only when method_5649 to the seat exceeds 1.5,
            // its velocity is zeroed and mob.method_5942().method_6340() is called. Particles
            // appear on ticks divisible by 24, which is every sixth pass of the 4-tick loop.
            if (isOwnerDeadLike(player)) {
                double[] target = seatLocationForPlayer(server, player);
                if (pet.method_5649(target[0], target[1], target[2]) > 1.5) {
                    pet.method_5808(target[0], target[1], target[2], player.method_36454(), 0.0F);
                }
                pet.method_18800(0.0, 0.0, 0.0);
                if (pet instanceof class_1308 mob) mob.method_5942().method_6340();
                if (server.method_3780() % 24 == 0) {
                    player.method_51469().method_65096(class_2398.field_11251, pet.method_23317(), pet.method_23318() + 0.35, pet.method_23321(), 2, 0.15, 0.1, 0.15, 0.01);
                }
                return;
            }

            // 256, 12.25 and 6.25 are the squares of 16, 3.5 and 2.5. Beyond 256 the pet teleports
            // to followLocation. Otherwise flying pets steer toward an orbit point with 10% of the
            // gap beyond 6.25 or 3.5% within it, with vertical speed clamped to -0.10..0.16.
            // Ground pets beyond 12.25 path to the player at 1.15. For example, a ground pet at
            // distSq 100 paths, and one at 400 teleports.
            double distSq = pet.method_5858(player);
            if (distSq > 256.0) {
                double[] loc = followLocation(player, pet.method_5667().hashCode());
                pet.method_5808(loc[0], loc[1], loc[2], player.method_36454(), 0.0F);
            } else if (isFlyingPet(selected)) {
                class_243 target = flyingFollowTarget(player, pet.method_5667().hashCode());
                class_243 delta = target.method_1020(pet.method_19538()).method_1021(distSq > 6.25 ? 0.10 : 0.035);
                pet.method_18800(delta.field_1352, Math.max(-0.10, Math.min(0.16, delta.field_1351)), delta.field_1350);
                if (pet instanceof class_1308 mob) mob.method_5977(false);
            } else if (distSq > 12.25) {
                if (pet instanceof class_1308 mob) {
                    mob.method_5977(false);
                    mob.method_5942().method_6335(player, 1.15);
                }
            } else if (pet instanceof class_1308 mob) {
                mob.method_5977(false);
            }

            // Occasional cosmetic emote particles near the pet.
            if (server.method_3780() % 80 == 0 && Math.floorMod(player.method_5667().hashCode() + server.method_3780(), 6) == 0) {
                // The seed adds the pet UUID's low bits to the tick, so the chosen emote varies
                // between pets and between firings.
                spawnPetEmote(player.method_51469(), pet, server.method_3780() + pet.method_5667().getLeastSignificantBits());
            }
        }
    }

    /**
     * The seed is cut to int and reduced with floorMod, giving 0 to 4 even for negative seeds;
     * values 0 to 3 pick their own branch and 4 takes the last one.
     */
    private static void spawnPetEmote(class_3218 world, class_1297 pet, long seed) {
        int choice = Math.floorMod((int) seed, 5);
        if (choice == 0) {
            world.method_65096(class_2398.field_11201, pet.method_23317(), pet.method_23318() + 0.70, pet.method_23321(), 2, 0.20, 0.15, 0.20, 0.02);
        } else if (choice == 1) {
            world.method_65096(class_2398.field_11211, pet.method_23317(), pet.method_23318() + 0.70, pet.method_23321(), 3, 0.20, 0.15, 0.20, 0.02);
        } else if (choice == 2) {
            world.method_65096(class_2398.field_11209, pet.method_23317(), pet.method_23318() + 0.70, pet.method_23321(), 2, 0.20, 0.15, 0.20, 0.02);
        } else if (choice == 3) {
            world.method_65096(class_2398.field_11215, pet.method_23317(), pet.method_23318() + 0.70, pet.method_23321(), 5, 0.25, 0.20, 0.25, 0.02);
        } else {
            world.method_65096(class_2398.field_11207, pet.method_23317(), pet.method_23318() + 0.70, pet.method_23321(), 2, 0.20, 0.15, 0.20, 0.01);
        }
    }

    private static void tameCosmeticPet(class_1297 entity, class_3222 owner) {
        // Tameable cosmetic pets are owned by their player.
        if (entity instanceof class_1321 tameable) {
            tameable.method_6174(owner.method_5667());
            tameable.method_6173(true, true);
        }
        // Reapplies method_5684(true) and method_5803(false), as spawnPet and managePet do.
        entity.method_5684(true);
        entity.method_5803(false);
    }

    /**
     * Returns null when method_5883 creates nothing. Before being added to the world, the entity
     * is placed by followLocation seeded with its own UUID hash and given the shared pet marker
     * and its owner's marker. Its UUID is then stored on pc, and managePet follows with
     * state.method_80().
     */
    private static class_1297 spawnPet(class_3222 player, PlayerCosmetics pc, class_1299<?> type, class_2960 selected) {
        class_1297 entity = type.method_5883(player.method_51469(), class_3730.field_16462);
        if (entity == null) return null;
        double[] loc = followLocation(player, entity.method_5667().hashCode());
        entity.method_5808(loc[0], loc[1], loc[2], player.method_36454(), 0.0F);
        entity.method_5684(true);
        entity.method_5803(false);
        entity.method_5780("clocktower_cosmetic_pet");
        entity.method_5780("ctcos_owner_" + player.method_5845().replace("-", ""));
        if (entity instanceof class_1308 mob) {
            mob.method_5977(false);
            mob.method_5971();
        }
        // Only the panda selection calls method_7217(true), and only when the entity is a
        // class_1296.
        if (selected != null && selected.method_12832().equals("pets/panda") && entity instanceof class_1296 passive) passive.method_7217(true);
        tameCosmeticPet(entity, player);
        updatePetName(entity, pc);
        player.method_51469().method_8649(entity);
        pc.petUuid(entity.method_5667());
        return entity;
    }

    /**
     * Maps 13 fixed pet paths to entity types. Any other path, or null, gives null, which
     * managePet treats as having no pet.
     */
    private static class_1299<?> petType(class_2960 selected) {
        if (selected == null) return null;
        String path = selected.method_12832();
        if (path.equals("pets/bat")) return class_1299.field_6108;
        if (path.equals("pets/rabbit")) return class_1299.field_6140;
        if (path.equals("pets/chicken")) return class_1299.field_6132;
        if (path.equals("pets/frog")) return class_1299.field_37419;
        if (path.equals("pets/parrot")) return class_1299.field_6104;
        if (path.equals("pets/cat")) return class_1299.field_16281;
        if (path.equals("pets/allay")) return class_1299.field_38384;
        if (path.equals("pets/bee")) return class_1299.field_20346;
        if (path.equals("pets/wolf")) return class_1299.field_6055;
        if (path.equals("pets/axolotl")) return class_1299.field_28315;
        if (path.equals("pets/ocelot")) return class_1299.field_6081;
        if (path.equals("pets/panda")) return class_1299.field_6146;
        if (path.equals("pets/fox")) return class_1299.field_17943;
        return null;
    }

    private static void updateExistingPetName(MinecraftServer server, PlayerCosmetics pc) {
        class_1297 pet = findPet(server, pc.petUuid());
        if (pet != null) updatePetName(pet, pc);
    }

    /**
     * Uses the name stored for the currently selected pet id. A blank name passes null to
     * method_5665 with method_5880(false); any other name is set with method_5880(true).
     */
    private static void updatePetName(class_1297 pet, PlayerCosmetics pc) {
        String name = pc.petName(pc.selected(CosmeticCategory.PETS));
        if (name.isBlank()) {
            pet.method_5665(null);
            pet.method_5880(false);
        } else {
            pet.method_5665(class_2561.method_43470(name));
            pet.method_5880(true);
        }
    }

    /**
     * Clears petUuid even when no entity was found, so a lost pet is forgotten and managePet
     * spawns a new one.
     */
    private static void despawnPet(MinecraftServer server, PlayerCosmetics pc) {
        class_1297 pet = findPet(server, pc.petUuid());
        if (pet != null) pet.method_31472();
        pc.petUuid(null);
    }

    /**
     * Scans every world's entities for both the shared pet marker and this owner's marker. Matches
     * are collected before method_31472 runs, so discarding does not change the collection being
     * walked.
     */
    private static void despawnAllPetsFor(MinecraftServer server, UUID owner) {
        if (server == null || owner == null) return;
        String ownerTag = "ctcos_owner_" + owner.toString().replace("-", "");
        for (class_3218 world : server.method_3738()) {
            List<class_1297> toDiscard = new ArrayList<>();
            for (class_1297 entity : world.method_27909()) {
                if (entity.method_5752().contains("clocktower_cosmetic_pet") && entity.method_5752().contains(ownerTag)) {
                    toDiscard.add(entity);
                }
            }
            for (class_1297 entity : toDiscard) entity.method_31472();
        }
    }

    /**
     * Searches each world in turn and returns the first match; despawnClothing also uses it for
     * the clothing UUID.
     */
    private static class_1297 findPet(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return null;
        for (class_3218 world : server.method_3738()) {
            class_1297 e = world.method_14190(uuid);
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Dead-like means carrying the clock.dead string or passing method_6059 for field_5905. Pets
     * then go to seats, trails stop and clothing is cleared.
     */
    private static boolean isOwnerDeadLike(class_3222 player) {
        return player.method_5752().contains("clock.dead") || player.method_6059(class_1294.field_5905);
    }

    /**
     * The angle is (field_6012*4 + floorMod(seed, 360)) mod 360 degrees. With yaw 0 this gives x =
     * px + 0.15·cos(angle), y = py + 0.15 and z = pz + 0.80 + 0.15·sin(angle). The 0.80 offset
     * turns with yaw, and the 0.15 wobble turns with field_6012 and the seed.
     */
    private static double[] followLocation(class_3222 player, int seed) {
        double angle = Math.toRadians((player.field_6012 * 4 + Math.floorMod(seed, 360)) % 360);
        double radius = 0.95;
        return new double[]{
                player.method_23317() - Math.sin(Math.toRadians(player.method_36454())) * 0.80 + Math.cos(angle) * 0.15,
                player.method_23318() + 0.15,
                player.method_23321() + Math.cos(Math.toRadians(player.method_36454())) * 0.80 + Math.sin(angle) * 0.15
        };
    }

    /**
     * Produces an orbit of radius 1.15 around the player at 5 degrees per field_6012 step, at
     * height 1.25 bobbing by ±0.25 through sin(angle·0.7). For example, angle 0 gives (px + 1.15,
     * py + 1.25, pz).
     */
    private static class_243 flyingFollowTarget(class_3222 player, int seed) {
        double angle = Math.toRadians((player.field_6012 * 5 + Math.floorMod(seed, 360)) % 360);
        double radius = 1.15;
        return new class_243(
                player.method_23317() + Math.cos(angle) * radius,
                player.method_23318() + 1.25 + Math.sin(angle * 0.7) * 0.25,
                player.method_23321() + Math.sin(angle) * radius
        );
    }

    /**
     * Reads the compound clock:positions from method_22827 storage, then vote-lights, then the
     * player's seat key such as player3, and requires x, y and z. A seat at (4, 64, -2) gives
     * (4.5, 64.4, -1.5). Any missing step falls back to the player's position plus (0.8, 0.15,
     * 0.8).
     */
    private static double[] seatLocationForPlayer(MinecraftServer server, class_3222 player) {
        String slot = seatSlot(player);
        if (slot != null) {
            class_4565 storage = server.method_22827();
            class_2487 positions = storage.method_22546(class_2960.method_60655("clock", "positions"));
            if (positions != null && positions.method_10573("vote-lights", 10)) {
                class_2487 voteLights = positions.method_10562("vote-lights");
                if (voteLights.method_10573(slot, 10)) {
                    class_2487 seat = voteLights.method_10562(slot);
                    if (seat.method_10545("x") && seat.method_10545("y") && seat.method_10545("z")) {
                        return new double[]{seat.method_10574("x") + 0.5, seat.method_10574("y") + 0.4, seat.method_10574("z") + 0.5};
                    }
                }
            }
        }
        return new double[]{player.method_23317() + 0.8, player.method_23318() + 0.15, player.method_23321() + 0.8};
    }

    /**
     * Returns playerN for the first clock.player<N> string with N from 1 to 12. Strings such as
     * clock.player0 or clock.player13 are skipped, and non-numeric suffixes are skipped through
     * the caught NumberFormatException.
     */
    private static String seatSlot(class_3222 player) {
        for (String tag : player.method_5752()) {
            if (!tag.startsWith("clock.player")) continue;
            try {
                int seat = Integer.parseInt(tag.substring("clock.player".length()));
                if (seat >= 1 && seat <= 12) return "player" + seat;
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    /**
     * Applies only to the parrot pet and checks both compounds from method_7356 and method_7308
     * for id minecraft:parrot.
     */
    private static boolean hasShoulderPet(class_3222 player, class_2960 selected) {
        if (selected == null || !selected.method_12832().equals("pets/parrot")) return false;
        return isParrotShoulder(player.method_7356()) || isParrotShoulder(player.method_7308());
    }

    private static boolean isParrotShoulder(class_2487 nbt) {
        return nbt != null && "minecraft:parrot".equals(nbt.method_10558("id"));
    }

    /**
     * These four types follow by velocity steering in managePet instead of path-finding.
     */
    private static boolean isFlyingPet(class_2960 selected) {
        if (selected == null) return false;
        String path = selected.method_12832();
        return path.equals("pets/bat") || path.equals("pets/parrot") || path.equals("pets/allay") || path.equals("pets/bee");
    }

    /**
     * Records the current position on every call and compares it horizontally with the previous
     * one. The first call per player, and players for whom method_7325 is true, return false.
     * 0.0001 is 0.01 squared, so more than 0.01 units of sideways movement since the last pass
     * counts.
     */
    private static boolean isMoving(class_3222 player) {
        class_243 now = player.method_19538();
        class_243 previous = LAST_TRAIL_POS.put(player.method_5667(), now);
        if (previous == null || player.method_7325()) return false;
        double dx = now.field_1352 - previous.field_1352;
        double dz = now.field_1350 - previous.field_1350;
        return dx * dx + dz * dz > 0.0001;
    }

    /**
     * Clothing is cleared only if some is selected, so players with no clothing selection keep
     * whatever they wear. Otherwise the stacks are rebuilt and set on every pass.
     */
    private static void manageClothing(MinecraftServer server, class_3222 player, PlayerCosmetics pc) {
        if (isOwnerDeadLike(player) || pc.petsSuppressed()) {
            if (!pc.selectedClothing().isEmpty()) clearPlayerClothing(player);
            return;
        }
        equipPlayerClothing(player, pc);
    }

    /**
     * Head falls back to face and chest falls back to back; legs and feet have no fallback. An
     * empty stack leaves its equipment slot as it is rather than clearing it.
     */
    private static void equipPlayerClothing(class_3222 player, PlayerCosmetics pc) {
        class_1799 head = stackForClothing(pc.selectedClothing("head"), "head");
        if (head.method_7960() && pc.selectedClothing("face") != null) {
            // Face items use the helmet slot when no head item is selected.
            head = stackForClothing(pc.selectedClothing("face"), "face");
        }
        if (!head.method_7960()) player.method_5673(class_1304.field_6169, head);

        class_1799 chest = stackForClothing(pc.selectedClothing("chest"), "chest");
        if (chest.method_7960() && pc.selectedClothing("back") != null) {
            // Back items reuse the chest slot when no chest item is selected.
            chest = stackForClothing(pc.selectedClothing("back"), "back");
        }
        if (!chest.method_7960()) player.method_5673(class_1304.field_6174, chest);
        class_1799 legs = stackForClothing(pc.selectedClothing("legs"), "legs");
        if (!legs.method_7960()) player.method_5673(class_1304.field_6172, legs);
        class_1799 feet = stackForClothing(pc.selectedClothing("feet"), "feet");
        if (!feet.method_7960()) player.method_5673(class_1304.field_6166, feet);
    }

    private static void clearPlayerClothing(class_3222 player) {
        player.method_5673(class_1304.field_6169, class_1799.field_8037);
        player.method_5673(class_1304.field_6174, class_1799.field_8037);
        player.method_5673(class_1304.field_6172, class_1799.field_8037);
        player.method_5673(class_1304.field_6166, class_1799.field_8037);
    }

    /**
     * Head items are picked by the path words crown, hood or mask, else a default. Face, back,
     * legs and feet use fixed items, and chest or unknown slots take the default branch. The stack
     * gets the catalog display name (or Clocktower Clothing) coloured with field_1065, plus a
     * field_54199 id made of MOD_ID and the last path segment. For example, clothing/top_hat gives
     * clocktower_cosmetics:top_hat.
     */
    private static class_1799 stackForClothing(class_2960 id, String slot) {
        if (id == null) return class_1799.field_8037;
        String path = id.method_12832();
        var item = switch (slot) {
            case "head" -> path.contains("crown") ? class_1802.field_8862 : (path.contains("hood") || path.contains("mask") ? class_1802.field_17519 : class_1802.field_8267);
            case "face" -> class_1802.field_17519;
            case "back" -> class_1802.field_8833;
            case "legs" -> class_1802.field_8570;
            case "feet" -> class_1802.field_8370;
            default -> class_1802.field_8577;
        };
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(displayNameFromId(id)).method_27692(class_124.field_1065));
        String model = id.method_12832().contains("/") ? id.method_12832().substring(id.method_12832().lastIndexOf('/') + 1) : id.method_12832();
        stack.method_57379(class_9334.field_54199, class_2960.method_60655(MOD_ID, model));
        return stack;
    }

    private static String displayNameFromId(class_2960 id) {
        CosmeticEntry entry = CosmeticsCatalog.byId(id);
        return entry == null ? "Clocktower Clothing" : entry.displayName().getString();
    }

    /**
     * Looks up the clothing UUID the same way as a pet UUID, discards the entity if present, and
     * always clears the stored UUID.
     */
    private static void despawnClothing(MinecraftServer server, PlayerCosmetics pc) {
        class_1297 stand = findPet(server, pc.clothingUuid());
        if (stand != null) stand.method_31472();
        pc.clothingUuid(null);
    }

    /**
     * Only selections under trails/ spawn anything. The suffix picks the effect, and unknown
     * suffixes fall to the last branch; for example, trails/notes emits one particle 0.35 above
     * the player's y.
     */
    private static void spawnTrail(class_3222 player, class_2960 selected) {
        if (selected == null) return;
        class_3218 world = player.method_51469();
        String path = selected.method_12832();
        if (!path.startsWith("trails/")) return;

        if (path.endsWith("notes")) {
            world.method_65096(class_2398.field_11224, player.method_23317(), player.method_23318() + 0.35, player.method_23321(), 1, 0.3, 0.12, 0.3, 0.01);
        } else if (path.endsWith("heart")) {
            world.method_65096(class_2398.field_11201, player.method_23317(), player.method_23318() + 0.2, player.method_23321(), 1, 0.25, 0.1, 0.25, 0.01);
        } else if (path.endsWith("smoke")) {
            world.method_65096(class_2398.field_11204, player.method_23317(), player.method_23318() + 0.15, player.method_23321(), 2, 0.2, 0.05, 0.2, 0.01);
        } else if (path.endsWith("soul")) {
            world.method_65096(class_2398.field_23114, player.method_23317(), player.method_23318() + 0.2, player.method_23321(), 2, 0.25, 0.1, 0.25, 0.01);
        } else if (path.endsWith("ember")) {
            world.method_65096(class_2398.field_11240, player.method_23317(), player.method_23318() + 0.15, player.method_23321(), 1, 0.2, 0.05, 0.2, 0.01);
        } else if (path.endsWith("bloodmoon")) {
            world.method_65096(class_2398.field_11209, player.method_23317(), player.method_23318() + 0.25, player.method_23321(), 2, 0.25, 0.1, 0.25, 0.01);
        } else if (path.endsWith("void")) {
            world.method_65096(class_2398.field_11214, player.method_23317(), player.method_23318() + 0.2, player.method_23321(), 3, 0.25, 0.1, 0.25, 0.01);
        } else if (path.endsWith("starlight")) {
            world.method_65096(class_2398.field_11248, player.method_23317(), player.method_23318() + 0.25, player.method_23321(), 2, 0.25, 0.15, 0.25, 0.01);
        } else if (path.endsWith("clockwork")) {
            world.method_65096(class_2398.field_11215, player.method_23317(), player.method_23318() + 0.25, player.method_23321(), 4, 0.25, 0.15, 0.25, 0.01);
        } else {
            world.method_65096(class_2398.field_11207, player.method_23317(), player.method_23318() + 0.2, player.method_23321(), 1, 0.2, 0.05, 0.2, 0.01);
        }
    }

    /**
     * A null EXECUTION selection is treated as execution/flame, and unmatched suffixes use the
     * same flame burst, centred 1.1 above the player's y. bubble and phoenix each layer two
     * particle calls.
     */
    private static void spawnMarkedEffect(class_3222 player, class_2960 selected) {
        class_3218 world = player.method_51469();
        String path = selected == null ? "execution/flame" : selected.method_12832();
        double x = player.method_23317();
        double y = player.method_23318() + 1.1;
        double z = player.method_23321();

        if (path.endsWith("flame")) {
            world.method_65096(class_2398.field_11240, x, y, z, 7, 0.55, 0.55, 0.55, 0.02);
        } else if (path.endsWith("storm")) {
            world.method_65096(class_2398.field_29644, x, y, z, 8, 0.6, 0.7, 0.6, 0.02);
        } else if (path.endsWith("bubble")) {
            world.method_65096(class_2398.field_11247, x, y, z, 14, 0.55, 0.75, 0.55, 0.02);
            world.method_65096(class_2398.field_11241, x, y + 0.35, z, 5, 0.45, 0.35, 0.45, 0.01);
        } else if (path.endsWith("blood_crown")) {
            world.method_65096(class_2398.field_11209, x, y + 0.55, z, 8, 0.35, 0.05, 0.35, 0.02);
        } else if (path.endsWith("void_orbit")) {
            world.method_65096(class_2398.field_11214, x, y, z, 12, 0.65, 0.65, 0.65, 0.04);
        } else if (path.endsWith("phoenix")) {
            world.method_65096(class_2398.field_11240, x, y, z, 12, 0.75, 0.65, 0.75, 0.03);
            world.method_65096(class_2398.field_11248, x, y + 0.4, z, 4, 0.45, 0.25, 0.45, 0.02);
        } else if (path.endsWith("chains")) {
            world.method_65096(class_2398.field_11251, x, y, z, 10, 0.55, 0.35, 0.55, 0.02);
        } else if (path.endsWith("omen")) {
            world.method_65096(class_2398.field_22246, x, y, z, 4, 0.45, 0.5, 0.45, 0.02);
        } else {
            world.method_65096(class_2398.field_11240, x, y, z, 7, 0.55, 0.55, 0.55, 0.02);
        }
    }


}
