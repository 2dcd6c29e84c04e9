// Stand-in for net.minecraft.text.OrderedText (intermediary class_5481): one laid-out line of text, kept as its plain string.
package net.minecraft;

public interface class_5481 {
    String standinString();

    static class_5481 standinOf(String text) {
        String s = text == null ? "" : text;
        return new class_5481() {
            @Override
            public String standinString() {
                return s;
            }

            @Override
            public String toString() {
                return s;
            }
        };
    }

    static class_5481 standinOf(class_2561 text) {
        return standinOf(text == null ? "" : text.getString());
    }
}
