// Stand-in for net.minecraft.client.option.KeyBinding (intermediary class_304): a key that counts its presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();

    private final String translationKey;
    private final class_3675.class_307 type;
    private final int code;
    private final String category;
    private int timesPressed;

    /**
     * Unlike the game's KeyBinding, this constructor registers nothing; standinRegister does.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
        this.category = category;
    }

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    // wasPressed: consumes one counted press.
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /**
     * The game reports whether the key is held; here, whether unconsumed presses remain.
     */
    public boolean method_1434() {
        return timesPressed > 0;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return type == class_3675.class_307.field_1668 ? keyCode == code : scanCode == code;
    }

    public String method_1431() {
        return translationKey;
    }

    public String method_1423() {
        return category;
    }

    public void standinPress() {
        timesPressed++;
    }

    public static void standinRegister(class_304 binding) {
        for (class_304 existing : ALL) {
            if (existing == binding || existing.translationKey.equals(binding.translationKey)) {
                throw new RuntimeException("Attempted to register two key bindings with equal ID: " + binding.translationKey + "!");
            }
        }
        ALL.add(binding);
    }

    public static List<class_304> standinAll() {
        return List.copyOf(ALL);
    }
}
