/*
 * A text box that keeps its whole content in one string and only changes it at the end: typed
 * characters and newlines are appended and Backspace removes the last character. Every render and
 * scroll rewraps the text to the box width, and scrollLine picks the first wrapped line drawn.
 * setText and every edit notify the changed listener with the full text.
 */
package com.example.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;
import org.lwjgl.glfw.GLFW;

/** A multi-line, scrollable, editable text box: typing appends, Backspace deletes, Enter starts a new line. */
public class ScrollTextAreaWidget extends class_339 {
    private static final int PADDING = 4;

    private final class_327 textRenderer;
    private String text = "";
    /**
     * Counts characters, newlines included.
     */
    private int maxLength = Integer.MAX_VALUE;
    /**
     * Index into the wrapped lines, not into the raw text.
     */
    private int scrollLine;
    private Consumer<String> changedListener;

    public ScrollTextAreaWidget(int x, int y, int width, int height, class_327 textRenderer) {
        super(x, y, width, height, class_2561.method_43473());
        this.textRenderer = textRenderer;
    }

    public void setText(String value) {
        String s = value == null ? "" : value;
        // Over-long input is cut to maxLength, and the view returns to the top.
        this.text = s.length() > maxLength ? s.substring(0, maxLength) : s;
        this.scrollLine = 0;
        changed();
    }

    public String getText() {
        return text;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // Shrinking the limit below the current text cuts it through setText, which also notifies
        // the listener.
        if (text.length() > maxLength) setText(text);
    }

    public void setChangedListener(Consumer<String> listener) {
        this.changedListener = listener;
    }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    /** Edits always happen at the end, so keep the last line in view. */
    private void edited(String value) {
        this.text = value;
        this.scrollLine = Math.max(0, wrappedLines().size() - visibleLines());
        changed();
    }

    private int visibleLines() {
        // Lines that fit inside the padding, at least one; a height of 60 with field_2000 of 9
        // gives (60 - 8) / 10 = 5.
        return Math.max(1, (method_25364() - PADDING * 2) / (textRenderer.field_2000 + 1));
    }

    /** The text split at each newline and wrapped to the box width. */
    private List<String> wrappedLines() {
        // At least 1 so a very narrow box still wraps, one character per line.
        int maxW = Math.max(1, method_25368() - PADDING * 2);
        List<String> out = new ArrayList<>();
        // The -1 limit keeps empty trailing pieces, so text ending in a newline gets an empty last
        // line that the view can scroll to.
        for (String line : text.split("\n", -1)) {
            StringBuilder cur = new StringBuilder();
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                // Breaks before the character that would overflow; a line is never left empty, so
                // a character wider than the box still gets its own line.
                if (cur.length() > 0 && textRenderer.method_1727(cur.toString() + c) > maxW) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
                cur.append(c);
            }
            out.add(cur.toString());
        }
        return out;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Unfocused, control characters below space and DEL are refused so other handlers may take
        // them.
        if (!method_25370() || chr < ' ' || chr == 127) return false;
        // At the limit the character is dropped but still reported as handled.
        if (text.length() < maxLength) edited(text + chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370()) return false;
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            // Removes one character from the end, which may be a newline, joining two lines.
            if (!text.isEmpty()) edited(text.substring(0, text.length() - 1));
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (text.length() < maxLength) edited(text + "\n");
            return true;
        }
        // Any other key is left to other handlers.
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!method_25405(mouseX, mouseY) || verticalAmount == 0) return false;
        int maxScroll = Math.max(0, wrappedLines().size() - visibleLines());
        scrollLine = Math.max(0, Math.min(maxScroll, scrollLine - (int) Math.signum(verticalAmount)));
        return true;
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        // The outer fill becomes a 1-pixel border once the inner fill is drawn over it; its colour
        // shows whether the box has focus.
        ctx.method_25294(x, y, x + w, y + h, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        ctx.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000);
        List<String> lines = wrappedLines();
        // Only the slice from scrollLine that fits in the box is drawn.
        int end = Math.min(lines.size(), scrollLine + visibleLines());
        for (int i = scrollLine; i < end; i++) {
            ctx.method_25303(textRenderer, lines.get(i), x + PADDING, y + PADDING + (i - scrollLine) * (textRenderer.field_2000 + 1), 0xFFE0E0E0);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // No narration for the notes box.
    }
}
