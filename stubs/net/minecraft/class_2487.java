// Stand-in for net.minecraft.nbt.NbtCompound (intermediary class_2487): a mutable key -> NBT element map (type id 10).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class class_2487 implements class_2520 {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * Keeps insertion order, so output follows it; the game's compound uses a hash map with no set
     * order.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2487() {
    }

    // ---- put ----
    public class_2520 method_10566(String key, class_2520 element) {
        return entries.put(key, Objects.requireNonNull(element, "Null NBT element for key " + key));
    }

    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    public void method_10569(String key, int value) {
        entries.put(key, class_2497.method_23247(value));
    }

    public void method_10544(String key, long value) {
        entries.put(key, class_2503.method_23251(value));
    }

    public void method_10548(String key, float value) {
        entries.put(key, class_2494.method_23244(value));
    }

    public void method_10549(String key, double value) {
        entries.put(key, class_2489.method_23241(value));
    }

    public void method_10567(String key, byte value) {
        entries.put(key, class_2481.method_23233(value));
    }

    public void method_10575(String key, short value) {
        entries.put(key, class_2516.method_23254(value));
    }

    public void method_10556(String key, boolean value) {
        method_10567(key, (byte) (value ? 1 : 0));
    }

    public void method_10539(String key, int[] value) {
        entries.put(key, new class_2495(value));
    }

    public void method_25927(String key, UUID uuid) {
        long m = uuid.getMostSignificantBits(), l = uuid.getLeastSignificantBits();
        method_10539(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    // ---- query ----
    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    public byte method_10540(String key) {
        class_2520 e = entries.get(key);
        return e == null ? 0 : e.method_10711();
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** contains(key, type); type 99 matches any number. */
    public boolean method_10573(String key, int type) {
        int t = method_10540(key);
        if (t == type) return true;
        return type == 99 && t >= 1 && t <= 6;
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    public int method_10546() {
        return entries.size();
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    // ---- get ----
    private Number number(String key) {
        return entries.get(key) instanceof class_2514 n ? n.standinNumber() : 0;
    }

    public byte method_10571(String key) {
        return number(key).byteValue();
    }

    public short method_10568(String key) {
        return number(key).shortValue();
    }

    public int method_10550(String key) {
        return number(key).intValue();
    }

    public long method_10537(String key) {
        return number(key).longValue();
    }

    public float method_10583(String key) {
        return number(key).floatValue();
    }

    public double method_10574(String key) {
        return number(key).doubleValue();
    }

    public boolean method_10577(String key) {
        return method_10571(key) != 0;
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 s ? s.method_10714() : "";
    }

    public int[] method_10561(String key) {
        return entries.get(key) instanceof class_2495 a ? a.standinValue() : new int[0];
    }

    /** getCompound: the stored compound (live), or a new detached one. */
    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** getList(key, elementType): the stored list (live) if its elements have that type (or it is empty), else a new one. */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.method_10601() == type)) return list;
        return new class_2499();
    }

    public boolean method_25928(String key) {
        return entries.get(key) instanceof class_2495 a && a.standinValue().length == 4;
    }

    public UUID method_25926(String key) {
        int[] a = method_10561(key);
        if (a.length != 4) throw new IllegalArgumentException("Could not read UUID from '" + key + "': expected 4 ints, got " + a.length);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    // ---- copy ----
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }

    @Override
    public class_2487 method_10707() {
        return method_10553();
    }

    /** copyFrom: merges the other compound into this one (compounds merged recursively). */
    public class_2487 method_10543(class_2487 other) {
        for (Map.Entry<String, class_2520> e : other.entries.entrySet()) {
            if (e.getValue() instanceof class_2487 c && entries.get(e.getKey()) instanceof class_2487 mine) mine.method_10543(c);
            else entries.put(e.getKey(), e.getValue().method_10707());
        }
        return this;
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    @Override
    public void standinWrite(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> e : entries.entrySet()) {
            out.writeByte(e.getValue().method_10711());
            class_2507.standinWriteString(out, e.getKey());
            e.getValue().standinWrite(out);
        }
        out.writeByte(0);
    }

    // ---- JSON ----
    /** Builds a compound from a JSON object (numbers: integral -> int or long, else double; booleans -> byte). */
    public static class_2487 standinFromJson(JsonElement json) {
        if (json == null || !json.isJsonObject()) throw new IllegalArgumentException("Expected a JSON object, got " + json);
        return (class_2487) standinElementFromJson(json);
    }

    public static class_2520 standinElementFromJson(JsonElement json) {
        if (json.isJsonObject()) {
            class_2487 c = new class_2487();
            json.getAsJsonObject().entrySet().forEach(e -> {
                if (!e.getValue().isJsonNull()) c.method_10566(e.getKey(), standinElementFromJson(e.getValue()));
            });
            return c;
        }
        if (json.isJsonArray()) {
            class_2499 list = new class_2499();
            json.getAsJsonArray().forEach(e -> {
                if (!e.isJsonNull()) list.add(standinElementFromJson(e));
            });
            return list;
        }
        if (json.isJsonNull()) throw new IllegalArgumentException("JSON null has no NBT form");
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return class_2481.method_23233((byte) (p.getAsBoolean() ? 1 : 0));
        if (p.isString()) return class_2519.method_23256(p.getAsString());
        String text = p.getAsString();
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            BigDecimal d = new BigDecimal(text);
            try {
                long l = d.longValueExact();
                return l == (int) l ? class_2497.method_23247((int) l) : class_2503.method_23251(l);
            } catch (ArithmeticException tooBig) {
                return class_2489.method_23241(d.doubleValue());
            }
        }
        return class_2489.method_23241(p.getAsDouble());
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, class_2520> e : entries.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(SIMPLE_KEY.matcher(k).matches() ? k : class_2519.standinQuote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && c.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
