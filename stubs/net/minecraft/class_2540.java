// Stand-in for net.minecraft.network.PacketByteBuf (intermediary class_2540): a growable byte buffer with Minecraft's encodings.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class class_2540 {
    private static final int DEFAULT_MAX_STRING = 32767;
    private byte[] data = new byte[64];
    private int readerIndex;
    private int writerIndex;

    public class_2540() {
    }

    public class_2540(byte[] bytes) {
        data = Arrays.copyOf(bytes, Math.max(bytes.length, 16));
        writerIndex = bytes.length;
    }

    private void ensure(int extra) {
        if (writerIndex + extra > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
        }
    }

    private int take(int n) {
        if (readerIndex + n > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
        }
        int at = readerIndex;
        readerIndex += n;
        return at;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public int readerIndex() {
        return readerIndex;
    }

    public int writerIndex() {
        return writerIndex;
    }

    public byte[] standinBytes() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    // ---- fixed-size values (Netty names for reads, intermediary names for PacketByteBuf's write overrides) ----

    public class_2540 method_52997(int value) {
        ensure(1);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public class_2540 writeByte(int value) {
        return method_52997(value);
    }

    public byte readByte() {
        return data[take(1)];
    }

    public class_2540 method_52964(boolean value) {
        return method_52997(value ? 1 : 0);
    }

    public class_2540 writeBoolean(boolean value) {
        return method_52964(value);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public class_2540 writeShort(int value) {
        method_52997(value >> 8);
        return method_52997(value);
    }

    public short readShort() {
        return (short) (((readByte() & 0xFF) << 8) | (readByte() & 0xFF));
    }

    public class_2540 method_53002(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            method_52997(value >>> shift);
        }
        return this;
    }

    public class_2540 writeInt(int value) {
        return method_53002(value);
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (readByte() & 0xFF);
        }
        return value;
    }

    public class_2540 method_52974(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            method_52997((int) (value >>> shift));
        }
        return this;
    }

    public class_2540 writeLong(long value) {
        return method_52974(value);
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (readByte() & 0xFF);
        }
        return value;
    }

    public class_2540 method_52941(float value) {
        return method_53002(Float.floatToIntBits(value));
    }

    public class_2540 writeFloat(float value) {
        return method_52941(value);
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public class_2540 method_52940(double value) {
        return method_52974(Double.doubleToLongBits(value));
    }

    public class_2540 writeDouble(double value) {
        return method_52940(value);
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public class_2540 method_52983(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public class_2540 writeBytes(byte[] bytes) {
        return method_52983(bytes);
    }

    public class_2540 readBytes(byte[] target) {
        System.arraycopy(data, take(target.length), target, 0, target.length);
        return this;
    }

    // ---- Minecraft encodings ----

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            method_52997((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return method_52997(value);
    }

    public int method_10816() {
        int value = 0;
        for (int i = 0; ; i++) {
            if (i >= 5) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public class_2540 method_10791(long value) {
        while ((value & ~0x7FL) != 0) {
            method_52997((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        return method_52997((int) value);
    }

    public long method_10792() {
        long value = 0;
        for (int i = 0; ; i++) {
            if (i >= 10) {
                throw new IllegalStateException("VarLong too big");
            }
            byte b = readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public class_2540 method_10813(byte[] bytes) {
        method_10804(bytes.length);
        return method_52983(bytes);
    }

    public byte[] method_10795() {
        int length = method_10816();
        if (length < 0 || length > readableBytes()) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + readableBytes());
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public class_2540 method_10814(String string) {
        return method_10788(string, DEFAULT_MAX_STRING);
    }

    public class_2540 method_10788(String string, int maxLength) {
        // Throws IllegalArgumentException here, where the real PacketByteBuf raises Netty's
        // EncoderException for a string that is too long.
        if (string.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        method_10804(bytes.length);
        return method_52983(bytes);
    }

    public String method_19772() {
        return method_10800(DEFAULT_MAX_STRING);
    }

    public String method_10800(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = method_10816();
        // These length checks throw IllegalStateException here, where the real PacketByteBuf
        // raises Netty's DecoderException.
        if (length > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String string = new String(data, take(length), length, StandardCharsets.UTF_8);
        if (string.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
        }
        return string;
    }

    public class_2540 method_10797(UUID uuid) {
        method_52974(uuid.getMostSignificantBits());
        return method_52974(uuid.getLeastSignificantBits());
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }

    public class_2540 method_10812(class_2960 id) {
        return method_10814(id.toString());
    }

    public class_2960 method_10810() {
        return class_2960.method_60654(method_10800(DEFAULT_MAX_STRING));
    }

    // NBT travels as the stand-in NbtIo's compound encoding (length + 1 first; 0 means null).
    public class_2540 method_10794(class_2520 nbt) {
        // Null becomes a VarInt 0, and a compound becomes a VarInt of its byte count plus one
        // followed by those bytes; the real PacketByteBuf writes the tag type and the tag itself
        // with no length prefix, and writes null as a lone end-tag byte.
        if (nbt == null) {
            return method_10804(0);
        }
        if (!(nbt instanceof class_2487 compound)) {
            throw new IllegalArgumentException("Only NBT compounds can be written to a packet here, got " + nbt);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            compound.standinWrite(out);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write NBT to a packet", e);
        }
        method_10804(bytes.size() + 1);
        return method_52983(bytes.toByteArray());
    }

    public class_2487 method_10798() {
        // No NBT size quota applies here beyond the readable bytes, unlike the real PacketByteBuf,
        // which caps packet NBT with a size tracker.
        int length = method_10816() - 1;
        if (length < 0) {
            return null;
        }
        if (length > readableBytes()) {
            throw new IllegalStateException("NBT of " + length + " bytes is bigger than the " + readableBytes() + " readable bytes");
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            return (class_2487) class_2507.standinRead(in, (byte) 10, 0);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read NBT from a packet", e);
        }
    }
}
