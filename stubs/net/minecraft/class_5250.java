// Stand-in for net.minecraft.text.MutableText (intermediary class_5250): literal or translatable content, a style and siblings.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only literal and translatable content exist here; the game's text also has keybind, score,
 * selector and NBT content.
 */
public final class class_5250 implements class_2561 {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s|%%");
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Map<String, String> lang;

    private final String literal;      // null for translatable text
    private final String key;          // null for literal text
    private final Object[] args;
    private final List<class_2561> siblings;
    private class_2583 style = class_2583.field_24360;

    private class_5250(String literal, String key, Object[] args, List<class_2561> siblings) {
        this.literal = literal;
        this.key = key;
        this.args = args;
        this.siblings = siblings;
    }

    public static class_5250 standinLiteral(String text) {
        return new class_5250(String.valueOf(text), null, null, new ArrayList<>());
    }

    public static class_5250 standinTranslatable(String key, Object[] args) {
        return new class_5250(null, key, args == null ? new Object[0] : args, new ArrayList<>());
    }

    // ---- MutableText API ----
    public class_5250 method_10852(class_2561 text) {
        siblings.add(Objects.requireNonNull(text));
        return this;
    }

    /** append(String) */
    public class_5250 method_27693(String text) {
        return method_10852(standinLiteral(text));
    }

    /** setStyle(style) */
    public class_5250 method_10862(class_2583 style) {
        this.style = style == null ? class_2583.field_24360 : style;
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.method_27706(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) method_27692(f);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(style));
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args, new ArrayList<>(siblings));
        copy.style = style;
        return copy;
    }

    // ---- content ----
    /** The text of this node alone (no siblings): the literal, or the translated and formatted key. */
    public String standinContentString() {
        if (literal != null) return literal;
        // Keys resolve only against en_us files found on the classpath, where the game uses the
        // current language; a missing key shows as the key itself, as in the game.
        String pattern = standinLang().getOrDefault(key, key);
        if (args.length == 0 && !pattern.contains("%")) return pattern;
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(pattern);
        int last = 0, next = 0;
        // Only %s, %n$s and %% are matched, so any other % sequence is copied as is, whereas the
        // game rejects other format letters and shows the untranslated pattern.
        while (m.find()) {
            out.append(pattern, last, m.start());
            if (m.group().equals("%%")) out.append('%');
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (i < 0 || i >= args.length) return pattern; // as the game: a bad pattern is shown untranslated
                Object a = args[i];
                out.append(a instanceof class_2561 t ? t.getString() : String.valueOf(a));
            }
            last = m.end();
        }
        return out.append(pattern.substring(last)).toString();
    }

    public String standinTranslationKey() {
        return key;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(standinContentString());
        for (class_2561 s : siblings) b.append(s.getString());
        return b.toString();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(literal != null ? "literal{" + literal + "}"
                : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}");
        if (!style.equals(class_2583.field_24360)) b.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) b.append("[siblings=").append(siblings).append(']');
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && Objects.equals(t.literal, literal) && Objects.equals(t.key, key)
                && Arrays.equals(t.args, args) && t.style.equals(style) && t.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings);
    }

    // ---- en_us language files from the classpath (assets/<ns>/lang/en_us.json), loaded once ----
    public static synchronized Map<String, String> standinLang() {
        // Loaded once and cached for the process; the game reloads its language along with
        // resources.
        if (lang != null) return lang;
        Map<String, String> map = new HashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = class_5250.class.getClassLoader();
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                try {
                    if ("file".equals(url.getProtocol())) {
                        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Paths.get(url.toURI()))) {
                            for (Path ns : dirs) {
                                Path file = ns.resolve("lang").resolve("en_us.json");
                                if (Files.isRegularFile(file)) try (InputStream in = Files.newInputStream(file)) {
                                    readLang(in, map);
                                }
                            }
                        }
                    } else if (url.openConnection() instanceof JarURLConnection jar) {
                        JarFile jf = jar.getJarFile();
                        for (JarEntry e : Collections.list(jf.entries())) {
                            if (LANG_ENTRY.matcher(e.getName()).matches()) try (InputStream in = jf.getInputStream(e)) {
                                readLang(in, map);
                            }
                        }
                    }
                } catch (Exception e) {
                    System.err.println("[standin] could not read language files under " + url + ": " + e);
                }
            }
        } catch (IOException e) {
            System.err.println("[standin] could not list language files: " + e);
        }
        lang = map;
        return lang;
    }

    private static void readLang(InputStream in, Map<String, String> map) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(r);
            if (!root.isJsonObject()) return;
            JsonObject o = root.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getValue().isJsonPrimitive()) map.putIfAbsent(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
