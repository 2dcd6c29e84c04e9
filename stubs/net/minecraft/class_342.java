// Stand-in for net.minecraft.client.gui.widget.TextFieldWidget (intermediary class_342): one-line text, typed at the end.
package net.minecraft;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public class_342(class_327 textRenderer, int width, int height, class_2561 message) {
        this(textRenderer, 0, 0, width, height, message);
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    private void onChanged() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    /**
     * Unlike the game's setText, no text predicate is consulted, so any text up to the max length
     * is accepted.
     */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onChanged();
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged();
        }
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    // write: inserts at the end, cut to the space left under the max length.
    public void method_1867(String insert) {
        String clean = insert.chars().filter(c -> isValidChar((char) c))
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - text.length();
        if (room < clean.length()) {
            clean = clean.substring(0, Math.max(0, room));
        }
        text = text + clean;
        onChanged();
    }

    private static boolean isValidChar(char chr) {
        return chr != '\u00a7' && chr >= ' ' && chr != 127;
    }

    private boolean isActive() {
        return field_22764 && method_25370() && editable;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!isActive()) {
            return false;
        }
        if (isValidChar(chr)) {
            method_1867(Character.toString(chr));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!isActive()) {
            return false;
        }
        // Only backspace is handled, removing the last code point; the game also handles delete,
        // cursor keys, selection and clipboard shortcuts.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!text.isEmpty()) {
                text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
                onChanged();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.standinWidget("field " + method_25369().getString(), text, method_46426(), method_46427(), field_22758, field_22763);
    }
}
