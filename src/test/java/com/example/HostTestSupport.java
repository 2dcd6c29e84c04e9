// Test support: starts the stand-in host (README's start) on a temporary game directory and checks its output.
package com.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import standin.Host;

public final class HostTestSupport {
    private HostTestSupport() {}

    public static Host start(Path dir) {
        return Host.start(dir);
    }

    /** Asserts that one of the lines contains {@code text}; returns that line. */
    public static String has(List<String> lines, String text) {
        for (String line : lines) if (line.contains(text)) return line;
        // The failed assertion throws, so the null return is never reached. The message lists
        // every line so the failure shows what was printed.
        assertTrue(false, "no line contains \"" + text + "\" in:\n" + String.join("\n", lines));
        return null;
    }

    public static void hasNot(List<String> lines, String text) {
        // Every line is checked, and the failure quotes the first line that contains the text.
        for (String line : lines) assertTrue(!line.contains(text), "unexpected \"" + text + "\" in: " + line);
    }
}
