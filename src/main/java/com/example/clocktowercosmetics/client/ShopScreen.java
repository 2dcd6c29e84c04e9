/*
 * Client shop screen that lets the player browse and pick cosmetics, driven by a profile compound
 * passed in at construction and again through applyProfile. applyProfile caches level, gold, the
 * ownership sets and the selection compounds, and rebuild() throws away every widget and recreates
 * them for the current view: the category list, the donate page or a paged item grid. Every
 * category, page or slot change writes the state fields first and then calls rebuild(). Rendering
 * draws the panel and titles, then the widgets, then per-cell details, which repeat buildItems'
 * layout math, and floating notices on top. Entry clicks are checked locally and otherwise sent to
 * the server as a select payload.
 */
package com.example.clocktowercosmetics.client;

import com.example.clocktowercosmetics.data.CosmeticCategory;
import com.example.clocktowercosmetics.data.CosmeticEntry;
import com.example.clocktowercosmetics.data.CosmeticsCatalog;
import com.example.clocktowercosmetics.net.ClocktowerCosmeticsNetworking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class ShopScreen extends class_437 {
	/**
	 * Page size for item grids; with three columns this gives three rows per page.
	 */
	private static final int ITEMS_PER_PAGE = 9;

	/**
	 * Immutable per-frame notice state: each next() moves it 0.45 px right and 0.90 px up and ages
	 * it by one. Because drawNotices draws before advancing, a notice is drawn at ages 0 through
	 * 45, which is 46 frames.
	 */
	private record FloatingNotice(String text, double x, double y, int age, int color) {
		FloatingNotice next() { return new FloatingNotice(text, x + 0.45D, y - 0.90D, age + 1, color); }
		boolean alive() { return age < 46; }
	}

	/**
	 * Null means the category list is showing; any other value selects the donate page or an item
	 * grid in rebuild().
	 */
	private CosmeticCategory category = null;
	private int page = 0;
	private class_2487 profile;
	private int playerLevel;
	private int gold;
	/**
	 * Defaults to true and stays true when the profile has no "canChange" key. When false, every
	 * grid button reads "Lobby only" and clicks only show a notice.
	 */
	private boolean canChange = true;
	private String petName = "";
	private class_2487 petNames = new class_2487();
	/**
	 * Ids from both the "available" and "unlocked" lists are merged here. Together with owned,
	 * this counts as unlocked regardless of level when labels and borders are chosen.
	 */
	private final Set<String> available = new HashSet<>();
	private final Set<String> owned = new HashSet<>();
	/**
	 * Keyed by category id, while selectedClothing is keyed by clothing slot; both are compared
	 * with full entry id strings in isSelected.
	 */
	private class_2487 selected;
	private class_2487 selectedClothing;
	/**
	 * Per-category claim counts read with getInt, so a missing category reads as 0. A positive
	 * count turns an unowned entry's button into "Claim" and skips the level and gold checks on
	 * click.
	 */
	private class_2487 credits;
	private class_342 petNameField;
	private String clothingSlot = "head";
	/**
	 * Bounds of the disabled Clothing button, saved so render can show a hover tooltip over a
	 * button that does not respond to clicks.
	 */
	private int clothingButtonX, clothingButtonY, clothingButtonW, clothingButtonH;
	private final List<FloatingNotice> notices = new ArrayList<>();
	/**
	 * Public entry point for server messages: null or blank text is dropped. The anchor uses the
	 * panel fields, so it sits 58 px right of centre and 72 px above the panel bottom only after
	 * init has set them.
	 */
	public void addNotice(String text) { if (text != null && !text.isBlank()) addNotice(text, field_22789 / 2D + 58D, panelY + panelH - 72D, 0xFFFFD75A); }

	public ShopScreen(class_2487 profile) {
		super(class_2561.method_43471("title.clocktower_cosmetics.shop"));
		// A null profile becomes an empty compound, so every field falls back to its default:
		// level 0, gold 0, canChange true and empty sets.
		applyProfile(profile == null ? new class_2487() : profile);
	}

	/**
	 * Values are read from the argument, while a copy is kept in this.profile. Missing keys give
	 * 0, "" or an empty compound through the standard compound getters.
	 */
	public void applyProfile(class_2487 profile) {
		this.profile = profile.method_10553();
		this.playerLevel = profile.method_10550("level");
		this.gold = profile.method_10550("gold");
		this.canChange = !profile.method_10545("canChange") || profile.method_10577("canChange");
		this.petName = profile.method_10558("petName");
		this.petNames = profile.method_10562("petNames");
		this.selected = profile.method_10562("selected");
		this.selectedClothing = profile.method_10562("selectedClothing");
		this.credits = profile.method_10562("credits");
		// Both sets are cleared first so ids dropped from a newer profile don't linger.
		// "available" and "unlocked" both feed the same set.
		available.clear(); owned.clear();
		readStringList(profile, "available", available);
		readStringList(profile, "unlocked", available);
		readStringList(profile, "owned", owned);
		// Before the screen is initialised there is no client and no panel geometry, so widgets
		// are only rebuilt once init has run; init then calls rebuild itself.
		if (field_22787 != null) rebuild();
	}

	// 9 = list tag, 8 = string tag
	private static void readStringList(class_2487 profile, String key, Set<String> out) {
		// A key that is missing or holds another tag type is ignored, leaving the set unchanged.
		if (!profile.method_10573(key, 9)) return;
		class_2499 list = profile.method_10554(key, 8);
		for (int i = 0; i < list.size(); i++) out.add(list.method_10608(i));
	}

	@Override
	protected void method_25426() {
		// The panel is capped at 540x290 and centred, with a 12 px side margin when the window is
		// narrower. For example, a 427-wide window gives panelW 403 and panelX 12.
		this.panelW = Math.min(540, field_22789 - 24);
		this.panelH = Math.min(290, field_22790 - 18);
		this.panelX = (field_22789 - panelW) / 2;
		this.panelY = (field_22790 - panelH) / 2;
		rebuild();
	}

	private int panelX, panelY, panelW, panelH;

	private void rebuild() {
		// All child widgets are removed before the view is rebuilt. petNameField is also cleared
		// so the rename handler reads an empty name if it outlives a pets view.
		this.method_37067();
		this.petNameField = null;
		if (category == null) buildCategories();
		else if (category == CosmeticCategory.DONATE) buildDonate();
		else buildItems(category);
	}

	private void buildCategories() {
		// Category buttons are 190x22, centred, and stacked 28 px apart starting 84 px below the
		// panel top, one per enum constant in declaration order.
		int cx = field_22789 / 2, y = panelY + 84, w = 190, h = 22, gap = 28;
		for (CosmeticCategory option : CosmeticCategory.values()) {
			class_2561 label = option == CosmeticCategory.CLOTHING
					? class_2561.method_43470("Clothing").method_27692(class_124.field_1063)
					: option.text();
			class_4185 button = class_4185.method_46430(label, e -> {
				// Clothing is disabled below, and its handler also returns early, so that option
				// never changes the view.
				if (option == CosmeticCategory.CLOTHING) return;
				category = option;
				page = 0;
				// Entering any category resets the page to 0 and the clothing slot to "head".
				clothingSlot = "head";
				rebuild();
			}).method_46434(cx - w / 2, y, w, h).method_46431();
			if (option == CosmeticCategory.CLOTHING) {
				button.field_22763 = false;
				clothingButtonX = cx - w / 2;
				clothingButtonY = y;
				clothingButtonW = w;
				clothingButtonH = h;
			}
			this.method_37063(button);
			y += gap;
		}
		// Closing sets the client's screen to null, leaving the shop.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Exit"), e -> { if (field_22787 != null) field_22787.method_1507(null); }).method_46434(panelX + 12, panelY + panelH - 28, 64, 20).method_46431());
	}

	private void buildDonate() { addBackButton(); }

	private void buildItems(CosmeticCategory category) {
		addBackButton();
		// The catalog list is copied so that clothing filtering by slot does not change the
		// catalog's own list.
		List<CosmeticEntry> entries = new ArrayList<>(CosmeticsCatalog.byCategory(category));
		if (category == CosmeticCategory.CLOTHING) {
			entries.removeIf(e -> !clothingSlot.equals(e.slot()));
			addClothingSlotButtons();
		}
		int itemsPerPage = category == CosmeticCategory.PETS ? 9 : ITEMS_PER_PAGE;
		// Last page index, using integer division: 10 entries gives (10-1)/9 = 1, so pages 0 and 1
		// exist, while 0 entries give 0. The page is clamped because a slot switch or a new
		// profile can shrink the list.
		int maxPage = Math.max(0, (entries.size() - 1) / itemsPerPage);
		if (page > maxPage) page = maxPage;

		if (page > 0) this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), e -> { page--; rebuild(); }).method_46434(panelX + panelW - 86, panelY + panelH - 28, 24, 20).method_46431());
		if (page < maxPage) this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), e -> { page++; rebuild(); }).method_46434(panelX + panelW - 56, panelY + panelH - 28, 24, 20).method_46431());

		// Both categories use three columns; cell width and height still differ per category.
		int columns = category == CosmeticCategory.PETS ? 3 : 3;
		int cellW = category == CosmeticCategory.PETS ? 102 : category == CosmeticCategory.TRAILS ? 150 : 108;
		int cellH = category == CosmeticCategory.PETS ? 44 : 50;
		int gridW = columns * cellW;
		int startX = category == CosmeticCategory.PETS ? panelX + 18 : field_22789 / 2 - gridW / 2;
		// Clothing starts 20 px lower to leave room for the slot buttons at panelY + 60.
		int startY = this.category == CosmeticCategory.CLOTHING ? panelY + 92 : panelY + 72;

		int start = page * itemsPerPage;
		int end = Math.min(entries.size(), start + itemsPerPage);
		for (int i = start; i < end; i++) {
			CosmeticEntry entry = entries.get(i);
			int local = i - start;
			// Cells fill row by row: local index 4 lands in column 1 and row 1, so at x = startX +
			// cellW and y = startY + cellH.
			int x = startX + (local % columns) * cellW;
			int y = startY + (local / columns) * cellH;
			boolean specialLocked = isSpecialLocked(entry);
			// The Parkour lock overrides everything; otherwise an entry counts as reachable if it
			// is listed as available, already owned, or the player's level meets unlockLevel.
			boolean enoughLevel = !specialLocked && (available.contains(entry.id().toString()) || owned.contains(entry.id().toString()) || this.playerLevel >= entry.unlockLevel());
			boolean has = owned.contains(entry.id().toString());
			boolean selectedNow = isSelected(entry);
			int credit = credits == null ? 0 : credits.method_10550(entry.category().id());
			class_2561 label;
			// Label precedence: lobby lock, then claim credit, then Parkour lock, then level lock,
			// then gold price, then free unlock, then Unequip or Select for owned items.
			if (!canChange) label = class_2561.method_43470("Lobby only").method_27692(class_124.field_1080);
			else if (!has && credit > 0) label = class_2561.method_43470("Claim").method_27692(class_124.field_1076);
			else if (specialLocked) label = class_2561.method_43470("Parkour").method_27692(class_124.field_1064);
			else if (!enoughLevel) label = class_2561.method_43470("Locked L" + entry.unlockLevel()).method_27692(class_124.field_1080);
			else if (!has && entry.priceGold() > 0) label = class_2561.method_43470(entry.priceGold() + "g").method_27692(class_124.field_1065);
			else if (!has) label = class_2561.method_43470("Unlock").method_27692(class_124.field_1065);
			else if (selectedNow) label = class_2561.method_43470("Unequip").method_27692(class_124.field_1054);
			else label = class_2561.method_43470("Select").method_27692(class_124.field_1068);
			// The button's top-left corner is also passed as the anchor for any notice its click
			// produces.
			int bx = x + 26, by = y + (category == CosmeticCategory.PETS ? 24 : 28);
			this.method_37063(class_4185.method_46430(label, e -> onEntryClick(entry, bx, by)).method_46434(bx, by, cellW - 36, 18).method_46431());
		}
		if (category == CosmeticCategory.PETS) {
			petNameField = new class_342(field_22793, panelX + 94, panelY + panelH - 28, 110, 20, class_2561.method_43470("Pet name"));
			// Pet names are limited to 24 characters in the field. The rename button sends
			// whatever text it holds, with no local gold check.
			petNameField.method_1880(24);
			petNameField.method_1852(petName == null ? "" : petName);
			method_37063(petNameField);
			this.method_37063(class_4185.method_46430(class_2561.method_43470("Name 250g"), e -> {
				String value = petNameField == null ? "" : petNameField.method_1882();
				ClientPlayNetworking.send(new ClocktowerCosmeticsNetworking.C2SRenamePetPayload(value));
			}).method_46434(panelX + 210, panelY + panelH - 28, 82, 20).method_46431());
		}
	}

	private boolean isSpecialLocked(CosmeticEntry entry) {
		// Only the "trails/notes" path is special: it stays locked unless its full id is in owned
		// or available.
		return entry != null && entry.id().method_12832().equals("trails/notes") && !owned.contains(entry.id().toString()) && !available.contains(entry.id().toString());
	}

	/**
	 * These checks run in the same order as the label precedence, but the level check here uses
	 * playerLevel alone. Owned entries, and unowned entries with credit, go straight to the select
	 * payload, so the server decides between equip, unequip and claim.
	 */
	private void onEntryClick(CosmeticEntry entry, int anchorX, int anchorY) {
		boolean has = owned.contains(entry.id().toString());
		int credit = credits == null ? 0 : credits.method_10550(entry.category().id());
		if (!canChange) { addNotice("Lobby only", anchorX, anchorY, 0xFFD0D0D0); return; }
		if (!has && isSpecialLocked(entry)) { addNotice("Parkour Master", anchorX, anchorY, 0xFFFF80FF); return; }
		if (!has && credit <= 0 && playerLevel < entry.unlockLevel()) { addNotice("Locked until L" + entry.unlockLevel(), anchorX, anchorY, 0xFFB0B0B0); return; }
		if (!has && credit <= 0 && gold < entry.priceGold()) { addNotice("Need " + entry.priceGold() + "g", anchorX, anchorY, 0xFFFFD75A); return; }
		ClientPlayNetworking.send(new ClocktowerCosmeticsNetworking.C2SSelectCosmeticPayload(entry.category().id(), entry.id().toString()));
	}

	/**
	 * Notices start 14 px right of and 4 px above the anchor; when more than 8 exist, the oldest
	 * is dropped first.
	 */
	private void addNotice(String text, double anchorX, double anchorY, int color) { notices.add(new FloatingNotice(text, anchorX + 14D, anchorY - 4D, 0, color)); if (notices.size() > 8) notices.remove(0); }
	private void addClothingSlotButtons() {
		// Slot buttons are 54 px wide with 4 px gaps, and the current slot is coloured gold. A
		// click switches slot, resets the page and rebuilds.
		String[] slots = {"head", "face", "back", "chest", "legs", "feet"};
		int x = panelX + 22, y = panelY + 60, w = 54;
		for (String slot : slots) {
			class_2561 label = class_2561.method_43470(slot.substring(0, 1).toUpperCase() + slot.substring(1)).method_27692(slot.equals(clothingSlot) ? class_124.field_1065 : class_124.field_1068);
			this.method_37063(class_4185.method_46430(label, e -> { clothingSlot = slot; page = 0; rebuild(); }).method_46434(x, y, w, 18).method_46431());
			x += w + 4;
		}
	}

	private void addBackButton() {
		// The back button returns to the category list from any category and resets the page,
		// matching a right-click.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), e -> {
			category = null;
			page = 0;
			rebuild();
		}).method_46434(panelX + 12, panelY + panelH - 28, 64, 20).method_46431());
	}

	private boolean isSelected(CosmeticEntry entry) {
		// Clothing selections are matched per slot, so each slot can show its own Unequip label;
		// other categories have one selection per category id.
		if (entry.category() == CosmeticCategory.CLOTHING)
			return selectedClothing != null && entry.id().toString().equals(selectedClothing.method_10558(entry.slot()));
		return selected != null && entry.id().toString().equals(selected.method_10558(entry.category().id()));
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// Draw order matters: background, then panel, then titles, then widgets through super,
		// then tooltips, cell details and notices last so they appear on top.
		this.method_25420(context, mouseX, mouseY, delta);
		drawPanel(context);
		if (category == null) {
			context.method_27534(field_22793, class_2561.method_43470("Choose a category").method_27692(class_124.field_1068), field_22789 / 2, panelY + 52, 0xFFFFFF);
		} else {
			if (category == CosmeticCategory.DONATE) {
				context.method_27534(field_22793, category.text(), field_22789 / 2, panelY + 34, 0xFFFFFF);
				drawDonateText(context);
			} else {
				class_2561 title = category == CosmeticCategory.CLOTHING
						? class_2561.method_43470("Clothing - " + clothingSlot.substring(0, 1).toUpperCase() + clothingSlot.substring(1))
						: category.text();
				context.method_27534(field_22793, title, field_22789 / 2, panelY + 32, 0xFFFFFF);
				context.method_27534(field_22793, class_2561.method_43470("Right-click to go back").method_27692(class_124.field_1063), field_22789 / 2, panelY + 46, 0xFFFFFF);
				if (!canChange) context.method_27534(field_22793, class_2561.method_43470("Browse only during games").method_27692(class_124.field_1080), field_22789 / 2, panelY + 58, 0xFFFFFF);
			}
		}
		super.method_25394(context, mouseX, mouseY, delta);
		// The saved bounds are tested only on the category list, because the Clothing button
		// exists only there.
		if (category == null && mouseX >= clothingButtonX && mouseX < clothingButtonX + clothingButtonW
				&& mouseY >= clothingButtonY && mouseY < clothingButtonY + clothingButtonH) {
			context.method_51438(field_22793, class_2561.method_43470("Coming soon"), mouseX, mouseY);
		}
		// Cell details are drawn on every frame except on the category list and the donate page.
		if (category != null && category != CosmeticCategory.DONATE) drawItemDetails(context, mouseX, mouseY);
		if (category == CosmeticCategory.PETS) drawPetMemory(context);
		drawNotices(context);
	}

	private void drawNotices(class_332 context) {
		if (notices.isEmpty()) return;
		// Each frame draws every notice and keeps only its advanced copy if still alive, so motion
		// and fading are tied to frame rate.
		List<FloatingNotice> next = new ArrayList<>();
		for (FloatingNotice notice : notices) {
			// Alpha drops 6 per frame: age 10 gives 255 - 60 = 195 on top of the notice's RGB.
			int alpha = Math.max(0, 255 - notice.age() * 6);
			int color = (alpha << 24) | (notice.color() & 0xFFFFFF);
			context.method_27535(field_22793, class_2561.method_43470(notice.text()), (int) notice.x(), (int) notice.y(), color);
			FloatingNotice advanced = notice.next();
			if (advanced.alive()) next.add(advanced);
		}
		notices.clear();
		notices.addAll(next);
	}

	private void drawPanel(class_332 context) {
		// Two filled rectangles: a dark outer frame, and a lighter inner area inset by 4 px.
		context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xEE3A2200);
		context.method_25294(panelX + 4, panelY + 4, panelX + panelW - 4, panelY + panelH - 4, 0xEE7A4300);
		context.method_27534(field_22793, class_2561.method_43470("SHOP").method_27695(class_124.field_1065, class_124.field_1067), field_22789 / 2, panelY + 12, 0xFFFFFF);
		context.method_27535(field_22793, class_2561.method_43470("Level " + playerLevel).method_27692(class_124.field_1080), panelX + 12, panelY + 22, 0xFFFFFF);
		context.method_27535(field_22793, class_2561.method_43470("Gold: " + gold + "g").method_27692(class_124.field_1065), panelX + 12, panelY + 34, 0xFFFFFF);
	}

	private void drawPetMemory(class_332 context) {
		int x = panelX + panelW - 152, y = panelY + 72;
		context.method_27535(field_22793, class_2561.method_43470("Owned pets").method_27692(class_124.field_1065), x, y - 14, 0xFFFFFF);
		int shown = 0;
		// Owned pets are listed in catalog order, at most 12 lines spaced 11 px apart, with "-"
		// where no custom name is stored.
		for (CosmeticEntry entry : CosmeticsCatalog.byCategory(CosmeticCategory.PETS)) {
			String key = entry.id().toString();
			if (!owned.contains(key)) continue;
			String custom = petNames == null ? "" : petNames.method_10558(key);
			String name = entry.displayName().getString();
			String line = name + ": " + (custom.isBlank() ? "-" : custom);
			// Lines longer than 20 characters are cut to 19 plus an ellipsis, so a shortened line
			// is exactly 20 characters long.
			if (line.length() > 20) line = line.substring(0, 19) + "\u2026";
			// The active pet is marked with "* " and drawn in a different colour, by comparing its
			// id with the pets entry of selected.
			boolean active = selected != null && key.equals(selected.method_10558(CosmeticCategory.PETS.id()));
			context.method_27535(field_22793, class_2561.method_43470((active ? "* " : "  ") + line).method_27692(active ? class_124.field_1060 : class_124.field_1080), x, y + shown * 11, 0xFFFFFF);
			if (++shown >= 12) break;
		}
		if (shown == 0) context.method_27535(field_22793, class_2561.method_43470("Buy pets to list them here.").method_27692(class_124.field_1063), x, y, 0xFFFFFF);
	}

	private void drawDonateText(class_332 context) {
		int x = panelX + 34, y = panelY + 72;
		context.method_27535(field_22793, class_2561.method_43470("Donations help keep the server running.").method_27692(class_124.field_1068), x, y, 0xFFFFFF);
		context.method_27535(field_22793, class_2561.method_43470("Rewards are a thank-you, not required.").method_27692(class_124.field_1080), x, y + 14, 0xFFFFFF);
		context.method_27535(field_22793, class_2561.method_43470("Use /claim <code> to redeem a code.").method_27692(class_124.field_1076), x, y + 36, 0xFFFFFF);
		context.method_27535(field_22793, class_2561.method_43470("Tier examples: ANY_PET, ANY_COSMETIC.").method_27692(class_124.field_1063), x, y + 50, 0xFFFFFF);
	}

	private void drawItemDetails(class_332 context, int mouseX, int mouseY) {
		// Filtering, paging and cell geometry repeat buildItems exactly; if either one changes,
		// the other must change too, or hover areas and cell frames drift away from the buttons.
		List<CosmeticEntry> entries = new ArrayList<>(CosmeticsCatalog.byCategory(category));
		if (category == CosmeticCategory.CLOTHING)
			entries.removeIf(e -> !clothingSlot.equals(e.slot()));
		int itemsPerPage = category == CosmeticCategory.PETS ? 9 : ITEMS_PER_PAGE;
		int columns = category == CosmeticCategory.PETS ? 3 : 3;
		int cellW = category == CosmeticCategory.PETS ? 102 : category == CosmeticCategory.TRAILS ? 150 : 108;
		int cellH = category == CosmeticCategory.PETS ? 44 : 50;
		int gridW = columns * cellW;
		int startX = category == CosmeticCategory.PETS ? panelX + 18 : field_22789 / 2 - gridW / 2;
		int startY = this.category == CosmeticCategory.CLOTHING ? panelY + 92 : panelY + 72;
		int start = page * itemsPerPage;
		int end = Math.min(entries.size(), start + itemsPerPage);
		for (int i = start; i < end; i++) {
			CosmeticEntry entry = entries.get(i);
			int local = i - start;
			int x = startX + (local % columns) * cellW;
			int y = startY + (local / columns) * cellH;
			boolean specialLocked = isSpecialLocked(entry);
			boolean enoughLevel = !specialLocked && (available.contains(entry.id().toString()) || owned.contains(entry.id().toString()) || this.playerLevel >= entry.unlockLevel());
			boolean has = owned.contains(entry.id().toString());
			// Border priority: gold when selected, brown when reachable, grey when locked.
			int border = isSelected(entry) ? 0xFFFFD75A : enoughLevel ? 0xFF9E7B35 : 0xFF555555;
			context.method_25294(x, y, x + cellW - 6, y + cellH - 6, border);
			context.method_25294(x + 2, y + 2, x + cellW - 8, y + cellH - 8, 0xAA1E1E1E);
			context.method_51427(iconFor(entry), x + 6, y + 7);
			class_124 nameColor = has ? class_124.field_1068 : enoughLevel ? class_124.field_1065 : class_124.field_1063;
			context.method_27535(field_22793, entry.displayName().method_27661().method_27692(nameColor), x + 26, y + 7, 0xFFFFFF);
			// The notes trail shows its Parkour requirement instead of level and price, both here
			// and in the tooltip.
			String priceText = entry.id().method_12832().equals("trails/notes")
					? "Parkour Master"
					: "L" + entry.unlockLevel() + " " + entry.priceGold() + "g";
			context.method_27535(field_22793, class_2561.method_43470(priceText).method_27692(class_124.field_1080), x + 26, y + 18, 0xFFFFFF);
			// The hover area matches the drawn frame, which is 6 px short of the cell size on each
			// axis.
			if (mouseX >= x && mouseX < x + cellW - 6 && mouseY >= y && mouseY < y + cellH - 6) {
				context.method_51434(field_22793, List.of(
					entry.displayName().method_27661().method_27692(enoughLevel ? class_124.field_1065 : class_124.field_1080),
					entry.description().method_27661().method_27692(class_124.field_1080),
					class_2561.method_43470("Slot: " + entry.slot()).method_27692(class_124.field_1063),
					class_2561.method_43470(entry.id().method_12832().equals("trails/notes") ? "Requires Parkour Master" : "Level " + entry.unlockLevel() + " \u00b7 " + entry.priceGold() + "g").method_27692(class_124.field_1063)
				), mouseX, mouseY);
			}
		}
	}

	private class_1799 iconFor(CosmeticEntry entry) {
		// Exact pet paths are tested first, and "trails/notes" before the generic "trails/" prefix
		// so it keeps its own icon. The path prefixes come next, then the slot, with a final
		// default item.
		String path = entry.id().method_12832();
		if (path.equals("pets/bat")) return new class_1799(class_1802.field_8727);
		if (path.equals("pets/rabbit")) return new class_1799(class_1802.field_8227);
		if (path.equals("pets/chicken")) return new class_1799(class_1802.field_8835);
		if (path.equals("pets/frog")) return new class_1799(class_1802.field_37535);
		if (path.equals("pets/parrot")) return new class_1799(class_1802.field_8274);
		if (path.equals("pets/cat")) return new class_1799(class_1802.field_16314);
		if (path.equals("pets/allay")) return new class_1799(class_1802.field_38419);
		if (path.equals("pets/bee")) return new class_1799(class_1802.field_20413);
		if (path.equals("pets/wolf")) return new class_1799(class_1802.field_8485);
		if (path.equals("pets/axolotl")) return new class_1799(class_1802.field_28355);
		if (path.equals("pets/ocelot")) return new class_1799(class_1802.field_8132);
		if (path.equals("pets/panda")) return new class_1799(class_1802.field_8193);
		if (path.equals("pets/fox")) return new class_1799(class_1802.field_18005);
		if (path.equals("trails/notes")) return new class_1799(class_1802.field_8643);
		if (path.startsWith("trails/")) return new class_1799(class_1802.field_8183);
		if (path.startsWith("execution/")) return new class_1799(class_1802.field_8639);
		if (path.startsWith("donate/")) return new class_1799(class_1802.field_8687);
		if (entry.slot().equals("head")) return new class_1799(class_1802.field_8267);
		if (entry.slot().equals("back")) return new class_1799(class_1802.field_8833);
		if (entry.slot().equals("face")) return new class_1799(class_1802.field_27070);
		if (entry.slot().equals("feet")) return new class_1799(class_1802.field_8370);
		if (entry.slot().equals("legs")) return new class_1799(class_1802.field_8570);
		return new class_1799(class_1802.field_8577);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// A right-click inside any category returns to the category list and consumes the click;
		// other clicks go to the widgets through super.
		if (button == 1 && category != null) {
			category = null;
			page = 0;
			rebuild();
			return true;
		}
		return super.method_25402(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25421() {
		// Returning false keeps the game running while the shop is open.
		return false;
	}
}
