// Stand-in for net.minecraft.entity.player.PlayerInventory (intermediary class_1661): 36 main slots (0-8 hotbar), 4 armor (36-39), offhand (40).
package net.minecraft;

public class class_1661 implements class_1263 {
    /** main: slots 0-35. */
    public final class_2371<class_1799> field_7547 = class_2371.standinOfSize(36, class_1799.field_8037);
    /** armor: feet, legs, chest, head (slots 36-39). */
    public final class_2371<class_1799> field_7548 = class_2371.standinOfSize(4, class_1799.field_8037);
    /** offHand: slot 40. */
    public final class_2371<class_1799> field_7544 = class_2371.standinOfSize(1, class_1799.field_8037);
    /** selectedSlot: the hotbar slot in the main hand (0-8). */
    public int field_7545;

    private final class_1657 player;
    private int changeCount;

    public class_1661(class_1657 player) {
        this.player = player;
    }

    public class_1657 standinPlayer() { return player; }

    /** size() */
    @Override
    public int method_5439() {
        return field_7547.size() + field_7548.size() + field_7544.size();
    }

    /** getStack(slot) */
    @Override
    public class_1799 method_5438(int slot) {
        if (slot < 0) return class_1799.field_8037;
        if (slot < 36) return field_7547.get(slot);
        if (slot < 40) return field_7548.get(slot - 36);
        if (slot == 40) return field_7544.get(0);
        return class_1799.field_8037;
    }

    /** setStack(slot, stack) */
    @Override
    public void method_5447(int slot, class_1799 stack) {
        class_1799 value = stack == null ? class_1799.field_8037 : stack;
        if (slot < 0) return;
        if (slot < 36) field_7547.set(slot, value);
        else if (slot < 40) field_7548.set(slot - 36, value);
        else if (slot == 40) field_7544.set(0, value);
    }

    /** markDirty(): counted. */
    @Override
    public void method_5431() {
        changeCount++;
    }

    public int standinChangeCount() { return changeCount; }

    /** getEmptySlot(): the first empty main slot, or -1. */
    public int method_7376() {
        for (int i = 0; i < field_7547.size(); i++) {
            if (field_7547.get(i).method_7960()) return i;
        }
        return -1;
    }

    /**
     * insertStack(stack): fills matching stacks (selected slot, offhand, then main) and then empty main slots.
     * The passed stack shrinks by what went in; true when anything went in.
     */
    public boolean method_7394(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        int before = stack.method_7947();
        int[] order = new int[38];
        order[0] = field_7545;
        order[1] = 40;
        for (int i = 0; i < 36; i++) order[i + 2] = i;
        for (int slot : order) {
            if (stack.method_7960()) break;
            class_1799 existing = method_5438(slot);
            if (existing.method_7960() || !class_1799.method_31577(existing, stack)) continue;
            int max = maxCount(existing);
            if (max <= 1 || existing.method_7947() >= max) continue;
            int move = Math.min(stack.method_7947(), max - existing.method_7947());
            existing.method_7939(existing.method_7947() + move);
            stack.method_7934(move);
        }
        while (!stack.method_7960()) {
            int slot = method_7376();
            if (slot < 0) break;
            int move = Math.min(stack.method_7947(), maxCount(stack));
            method_5447(slot, stack.method_46651(move));
            stack.method_7934(move);
        }
        boolean inserted = stack.method_7947() < before;
        if (inserted) method_5431();
        return inserted;
    }

    private static int maxCount(class_1799 stack) {
        if (stack.method_7963() && stack.method_7919() > 0) return 1;
        return Math.max(1, stack.method_7909().standinMaxCount());
    }

    /** The stack in the main hand (the selected hotbar slot). */
    public class_1799 standinSelectedStack() {
        return method_5438(Math.max(0, Math.min(8, field_7545)));
    }

    /** The stack worn or held in an equipment slot. */
    public class_1799 standinEquipped(class_1304 slot) {
        int index = slot.standinInventorySlot();
        return index < 0 ? standinSelectedStack() : method_5438(index);
    }

    /** Puts a stack into an equipment slot (main hand = the selected hotbar slot). */
    public void standinEquip(class_1304 slot, class_1799 stack) {
        int index = slot.standinInventorySlot();
        method_5447(index < 0 ? Math.max(0, Math.min(8, field_7545)) : index, stack);
    }

    /** writeNbt(list): each non-empty slot as {Slot:b, id, count, components}; armor Slot 100-103, offhand 150. */
    public class_2499 method_7384(class_2499 list) {
        for (int i = 0; i < field_7547.size(); i++) write(list, field_7547.get(i), i);
        for (int i = 0; i < field_7548.size(); i++) write(list, field_7548.get(i), 100 + i);
        for (int i = 0; i < field_7544.size(); i++) write(list, field_7544.get(i), 150 + i);
        return list;
    }

    private static void write(class_2499 list, class_1799 stack, int slot) {
        if (stack.method_7960()) return;
        class_2487 nbt = stack.standinToNbt();
        nbt.method_10567("Slot", (byte) slot);
        list.add(nbt);
    }

    /** readNbt(list): empties every slot, then places the stacks of the list. */
    public void method_7397(class_2499 list) {
        field_7547.clear();
        field_7548.clear();
        field_7544.clear();
        for (int i = 0; i < list.size(); i++) {
            class_2487 nbt = list.method_10602(i);
            int slot = nbt.method_10571("Slot") & 255;
            class_1799 stack = class_1799.standinFromNbt(nbt).orElse(class_1799.field_8037);
            if (stack.method_7960()) continue;
            if (slot < field_7547.size()) field_7547.set(slot, stack);
            else if (slot >= 100 && slot < 100 + field_7548.size()) field_7548.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + field_7544.size()) field_7544.set(slot - 150, stack);
        }
    }

    /** One line per non-empty slot: "<slot>: <stack>". */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < method_5439(); i++) {
            class_1799 stack = method_5438(i);
            if (stack.method_7960()) continue;
            if (out.length() > 0) out.append('\n');
            out.append(i).append(": ").append(stack);
        }
        return out.toString();
    }
}
