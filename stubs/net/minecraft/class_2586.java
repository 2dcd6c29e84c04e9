// Stand-in for net.minecraft.block.entity.BlockEntity (intermediary class_2586): extra data at a block position.
package net.minecraft;

public class class_2586 {
    private final class_2338 pos;
    private final class_2680 state;
    private int changeCount;

    public class_2586(class_2338 pos, class_2680 state) {
        this.pos = pos;
        this.state = state;
    }

    public class_2338 standinPos() {
        return pos;
    }

    public class_2680 standinState() {
        return state;
    }

    /** markDirty(): counted. */
    public void method_5431() {
        // Only counts calls; the real markDirty also tells the world that the block's chunk
        // changed and updates nearby comparators.
        changeCount++;
    }

    public int standinChangeCount() {
        return changeCount;
    }

    /** createNbtWithIdentifyingData(registries): id, x, y, z, and an inventory's items under "Items" (each with its Slot). */
    public class_2487 method_38242(class_7225.class_7874 registries) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", class_2960.method_60654(state.method_26204().standinId()).toString());
        nbt.method_10569("x", pos.method_10263());
        nbt.method_10569("y", pos.method_10264());
        nbt.method_10569("z", pos.method_10260());
        if (this instanceof class_1263 inv) {
            class_2499 items = new class_2499();
            for (int slot = 0; slot < inv.method_5439(); slot++) {
                if (inv.method_5438(slot).method_7960()) continue;
                class_2487 item = inv.method_5438(slot).standinToNbt();
                item.method_10567("Slot", (byte) slot);
                items.add(item);
            }
            nbt.method_10566("Items", items);
        }
        return nbt;
    }

    /** A chiseled bookshelf's block entity: six book slots (made by the world when that block is placed). */
    public static class StandinChiseledBookshelf extends class_2586 implements class_1263 {
        private final class_1799[] books = new class_1799[6];

        public StandinChiseledBookshelf(class_2338 pos, class_2680 state) {
            super(pos, state);
            java.util.Arrays.fill(books, class_1799.field_8037);
        }

        @Override
        public int method_5439() {
            return books.length;
        }

        @Override
        public class_1799 method_5438(int slot) {
            return slot >= 0 && slot < books.length ? books[slot] : class_1799.field_8037;
        }

        @Override
        public void method_5447(int slot, class_1799 stack) {
            if (slot >= 0 && slot < books.length) books[slot] = stack == null ? class_1799.field_8037 : stack;
        }
    }
}
