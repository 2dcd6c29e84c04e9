// Stand-in for net.minecraft.text.Style (intermediary class_2583): immutable colour, modifiers, font and click/hover events.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null, null, null);

    /**
     * There is no insertion text here, which the real Style also carries and compares.
     */
    private final Integer color;
    private final String colorName;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;
    private final class_2960 font;

    private class_2583(Integer color, String colorName, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                       Boolean obfuscated, class_2558 clickEvent, class_2568 hoverEvent, class_2960 font) {
        this.color = color;
        this.colorName = colorName;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    private class_2583 with(Integer color, String colorName, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        return new class_2583(color, colorName, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public class_2583 method_10977(class_124 formatting) {
        if (formatting == null || formatting.method_532() == null) return with(null, null, bold, italic, underlined, strikethrough, obfuscated);
        return with(formatting.method_532(), formatting.method_537(), bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_36139(int rgb) {
        return with(rgb & 0xFFFFFF, null, bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_10982(Boolean bold) {
        return with(color, colorName, bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_10978(Boolean italic) {
        return with(color, colorName, bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, colorName, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, colorName, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    public class_2583 method_27704(class_2960 font) {
        return new class_2583(color, colorName, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }

    /** withFormatting(f): colours set the colour, modifiers set their flag, RESET gives the empty style. */
    public class_2583 method_27706(class_124 f) {
        return switch (f) {
            case field_1070 -> field_24360;
            case field_1067 -> with(color, colorName, true, italic, underlined, strikethrough, obfuscated);
            case field_1056 -> with(color, colorName, bold, true, underlined, strikethrough, obfuscated);
            case field_1073 -> with(color, colorName, bold, italic, true, strikethrough, obfuscated);
            case field_1055 -> with(color, colorName, bold, italic, underlined, true, obfuscated);
            case field_1051 -> with(color, colorName, bold, italic, underlined, strikethrough, true);
            default -> method_10977(f);
        };
    }

    public class_2558 method_10970() {
        return clickEvent;
    }

    public class_2568 method_10969() {
        return hoverEvent;
    }

    /** RGB colour or null. */
    public Integer standinColor() {
        return color;
    }

    public boolean standinBold() {
        return Boolean.TRUE.equals(bold);
    }

    public boolean standinItalic() {
        return Boolean.TRUE.equals(italic);
    }

    public boolean standinUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    public class_2960 standinFont() {
        return font;
    }

    public boolean method_10967() {
        // Compares by value, so any style whose fields are all null counts as empty; the real
        // Style.isEmpty only checks identity with the shared empty style.
        return this.equals(field_24360);
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        if (color != null) parts.add("color=" + (colorName != null ? colorName : String.format("#%06X", color)));
        if (bold != null) parts.add("bold=" + bold);
        if (italic != null) parts.add("italic=" + italic);
        if (underlined != null) parts.add("underlined=" + underlined);
        if (strikethrough != null) parts.add("strikethrough=" + strikethrough);
        if (obfuscated != null) parts.add("obfuscated=" + obfuscated);
        if (clickEvent != null) parts.add("clickEvent=" + clickEvent);
        if (hoverEvent != null) parts.add("hoverEvent=" + hoverEvent);
        if (font != null) parts.add("font=" + font);
        return "{" + String.join(",", parts) + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic)
                && Objects.equals(s.underlined, underlined) && Objects.equals(s.strikethrough, strikethrough) && Objects.equals(s.obfuscated, obfuscated)
                && Objects.equals(s.clickEvent, clickEvent) && Objects.equals(s.hoverEvent, hoverEvent) && Objects.equals(s.font, font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font);
    }
}
