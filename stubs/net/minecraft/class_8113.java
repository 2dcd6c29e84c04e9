// Stand-in for net.minecraft.entity.decoration.DisplayEntity (intermediary class_8113): a display entity; TextDisplayEntity is nested.
package net.minecraft;

/**
 * Only the billboard, text and layout keys are kept; transformation, brightness, interpolation and
 * glow NBT is dropped, unlike the game.
 */
public abstract class class_8113 extends class_1297 {
    private String billboard = "fixed";

    protected class_8113(class_1299<? extends class_8113> type, class_1937 world) {
        super(type, world);
    }

    public String standinBillboard() {
        return billboard;
    }

    @Override
    public void method_5651(class_2487 nbt) {
        super.method_5651(nbt);
        if (nbt.method_10573("billboard", 8)) billboard = nbt.method_10558("billboard");
    }

    @Override
    public class_2487 method_5647(class_2487 nbt) {
        super.method_5647(nbt);
        nbt.method_10582("billboard", billboard);
        return nbt;
    }

    /** Stand-in for DisplayEntity.TextDisplayEntity (intermediary class_8123): the text (kept as its JSON) and layout values. */
    public static class class_8123 extends class_8113 {
        /**
         * Kept as raw JSON, where the game parses it into a Text.
         */
        private String text = "\"\"";
        private String alignment = "center";
        /**
         * Starts at 0 here; the game's text display defaults to 0x40000000.
         */
        private int background;
        private int lineWidth = 200;
        /**
         * In the game view_range belongs to every display entity.
         */
        private float viewRange = 1.0F;
        private boolean seeThrough, shadow;

        public class_8123(class_1299<? extends class_8123> type, class_1937 world) {
            super(type, world);
        }

        /** The text component as JSON, as it was given in the "text" key. */
        public String standinTextJson() {
            return text;
        }

        public String standinAlignment() {
            return alignment;
        }

        public int standinBackground() {
            return background;
        }

        public int standinLineWidth() {
            return lineWidth;
        }

        public float standinViewRange() {
            return viewRange;
        }

        public boolean standinSeeThrough() {
            return seeThrough;
        }

        public boolean standinShadow() {
            return shadow;
        }

        @Override
        public void method_5651(class_2487 nbt) {
            super.method_5651(nbt);
            if (nbt.method_10573("text", 8)) text = nbt.method_10558("text");
            if (nbt.method_10573("alignment", 8)) alignment = nbt.method_10558("alignment");
            if (nbt.method_10573("background", 99)) background = nbt.method_10550("background");
            if (nbt.method_10573("line_width", 99)) lineWidth = nbt.method_10550("line_width");
            if (nbt.method_10573("view_range", 99)) viewRange = nbt.method_10583("view_range");
            if (nbt.method_10545("see_through")) seeThrough = nbt.method_10577("see_through");
            if (nbt.method_10545("shadow")) shadow = nbt.method_10577("shadow");
        }

        @Override
        public class_2487 method_5647(class_2487 nbt) {
            super.method_5647(nbt);
            nbt.method_10582("text", text);
            nbt.method_10582("alignment", alignment);
            nbt.method_10569("background", background);
            nbt.method_10569("line_width", lineWidth);
            nbt.method_10548("view_range", viewRange);
            nbt.method_10556("see_through", seeThrough);
            nbt.method_10556("shadow", shadow);
            return nbt;
        }
    }
}
