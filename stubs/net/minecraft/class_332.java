// Stand-in for net.minecraft.client.gui.DrawContext (intermediary class_332): records the text and widgets drawn, shapes are no-ops.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    // kind: "text", "tooltip", "button", "field <label>", "slider", "widget"; x, y, width in screen pixels.
    public record Entry(String kind, String text, int x, int y, int width, boolean active) {
    }

    private final class_4587 matrices = new class_4587();
    private final List<Entry> entries = new ArrayList<>();

    public class_4587 method_51448() {
        return matrices;
    }

    public List<Entry> standinEntries() {
        return entries;
    }

    public void standinWidget(String kind, String text, int x, int y, int width, boolean active) {
        entries.add(new Entry(kind, text, matrices.standinX(x), matrices.standinY(y), Math.round(width * matrices.standinScaleX()), active));
    }

    private int text(class_327 renderer, String text, int x, int y) {
        String s = text == null ? "" : text;
        int width = renderer.method_1727(s);
        standinWidget("text", s, x, y, width, true);
        return x + width;
    }

    // ---- text ----

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        return text(renderer, text, x, y);
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        return text(renderer, text.getString(), x, y);
    }

    public int method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        return text(renderer, String.valueOf(text), x, y);
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        return text(renderer, text, x, y);
    }

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return text(renderer, text.getString(), x, y);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        text(renderer, text, centerX - renderer.method_1727(text) / 2, y);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25300(renderer, text.getString(), centerX, y, color);
    }

    public void method_35719(class_327 renderer, class_5481 text, int centerX, int y, int color) {
        method_25300(renderer, String.valueOf(text), centerX, y, color);
    }

    public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
        // Recorded exactly at x, y, where the game shifts a tooltip away from the mouse and keeps
        // it on screen.
        standinWidget("tooltip", text.getString(), x, y, renderer.method_1727(text.getString()), true);
    }

    public void method_51434(class_327 renderer, List<? extends class_2561> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i).getString();
            // Lines are a flat 10 px apart, where the game leaves 2 px more after the first line.
            standinWidget("tooltip", s, x, y + i * 10, renderer.method_1727(s), true);
        }
    }

    // ---- shapes, items, clipping: nothing to record ----

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_49601(int x, int y, int width, int height, int color) {
    }

    public void method_25292(int x1, int x2, int y, int color) {
    }

    public void method_25301(int x, int y1, int y2, int color) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    /**
     * Unlike the game, which throws on a scissor stack underflow, an unmatched call here does
     * nothing.
     */
    public void method_44380() {
    }
}
