// Stand-in for net.minecraft.client.font.TextRenderer (intermediary class_327): 6 px per character, 9 px lines.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;

    /**
     * Each code point is 6 px; the game measures each glyph and skips formatting codes.
     */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return method_1727(String.valueOf(text));
    }

    // wrapLines: greedy word wrap of the text's string to the width; explicit newlines break too.
    public List<class_5481> method_1728(class_2561 text, int width) {
        // Wrapped lines lose the text's style; width 100 gives 16 characters a line.
        int maxChars = Math.max(1, width / 6);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > maxChars) {
                    if (!line.isEmpty()) {
                        lines.add(standinLine(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(standinLine(word.substring(0, maxChars)));
                    word = word.substring(maxChars);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > maxChars) {
                    lines.add(standinLine(line.toString()));
                    line.setLength(0);
                } else if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(standinLine(line.toString()));
        }
        return lines;
    }

    public static class_5481 standinLine(String text) {
        return class_5481.standinOf(text);
    }
}
