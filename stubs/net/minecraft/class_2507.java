// Stand-in for net.minecraft.nbt.NbtIo (intermediary class_2507): writes/reads a compound to a file in a plain binary NBT form (GZIP-compressed where the game compresses).
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    /**
     * Leads every file here; the game's files begin with the root tag type and name instead, so
     * reading one here fails this check.
     */
    private static final int MAGIC = 0x534E4254; // "SNBT": stand-in NBT

    private class_2507() {
    }

    /** write(nbt, path): the whole file is replaced atomically (temp file, then move). */
    public static void method_10630(class_2487 nbt, Path path) throws IOException {
        standinWrite(nbt, path, false);
    }

    /** writeCompressed(nbt, path): as write, GZIP-compressed (how the game saves persistent states). */
    public static void method_30614(class_2487 nbt, Path path) throws IOException {
        standinWrite(nbt, path, true);
    }

    /** read(path): the compound, or null when the file does not exist. */
    public static class_2487 method_10633(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        return standinRead(Files.newInputStream(path), path);
    }

    /** readCompressed(path, tracker): the compound from a GZIP-compressed file. */
    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        // The tracker is ignored, so no byte budget applies; the game counts bytes read against
        // it.
        return standinRead(new GZIPInputStream(Files.newInputStream(path)), path);
    }

    private static void standinWrite(class_2487 nbt, Path path, boolean compressed) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Path tmp = Files.createTempFile(parent, path.getFileName().toString(), ".tmp");
        OutputStream file = Files.newOutputStream(tmp);
        try (OutputStream os = new BufferedOutputStream(compressed ? new GZIPOutputStream(file) : file); DataOutputStream out = new DataOutputStream(os)) {
            out.writeInt(MAGIC);
            nbt.standinWrite(out);
        }
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
    }

    private static class_2487 standinRead(InputStream source, Path path) throws IOException {
        try (InputStream is = new BufferedInputStream(source); DataInputStream in = new DataInputStream(is)) {
            if (in.readInt() != MAGIC) throw new IOException("Not a stand-in NBT file: " + path);
            return (class_2487) standinRead(in, (byte) 10, 0);
        }
    }

    /**
     * An int length and standard UTF-8; the game writes strings with writeUTF, a two-byte length
     * and modified UTF-8.
     */
    public static void standinWriteString(DataOutput out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static String standinReadString(DataInput in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Reads one payload of the given type (the type byte already read). */
    public static class_2520 standinRead(DataInput in, byte type, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree too deep");
        switch (type) {
            case 1: return class_2481.method_23233(in.readByte());
            case 2: return class_2516.method_23254(in.readShort());
            case 3: return class_2497.method_23247(in.readInt());
            case 4: return class_2503.method_23251(in.readLong());
            case 5: return class_2494.method_23244(in.readFloat());
            case 6: return class_2489.method_23241(in.readDouble());
            case 8: return class_2519.method_23256(standinReadString(in));
            case 9: {
                class_2499 list = new class_2499();
                int n = in.readInt();
                for (int i = 0; i < n; i++) list.add(standinRead(in, in.readByte(), depth + 1));
                return list;
            }
            case 10: {
                class_2487 c = new class_2487();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = standinReadString(in);
                    c.method_10566(key, standinRead(in, t, depth + 1));
                }
                return c;
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new class_2495(a);
            }
            // Types 7 and 12, byte and long arrays, land here and fail, though the game reads
            // both.
            default: throw new IOException("Unknown NBT type " + type);
        }
    }
}
