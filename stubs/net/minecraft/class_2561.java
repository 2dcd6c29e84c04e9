// Stand-in for net.minecraft.text.Text (intermediary class_2561): a styled text tree; getString() is the plain text.
package net.minecraft;

import com.mojang.brigadier.Message;
import java.util.List;

public interface class_2561 extends Message {
    /** literal(text). */
    static class_5250 method_43470(String text) {
        return class_5250.standinLiteral(text);
    }

    /** translatable(key): getString() gives the en_us translation, or the key when there is none. */
    static class_5250 method_43471(String key) {
        return class_5250.standinTranslatable(key, new Object[0]);
    }

    /** translatable(key, args). */
    static class_5250 method_43469(String key, Object... args) {
        return class_5250.standinTranslatable(key, args);
    }

    /** empty(). */
    static class_5250 method_43473() {
        return class_5250.standinLiteral("");
    }

    /** The plain text: own content followed by every sibling's, formatting dropped (Brigadier Message.getString). */
    @Override
    String getString();

    default String method_10851() {
        return getString();
    }

    /** getStyle(). */
    class_2583 method_10866();

    /** getSiblings(). */
    List<class_2561> method_10855();

    /** copy(): a mutable copy with the same content, style and siblings. */
    class_5250 method_27661();
}
