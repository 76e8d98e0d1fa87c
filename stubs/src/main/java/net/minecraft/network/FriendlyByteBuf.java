// Stand-in for Minecraft 1.21.1: a growable byte buffer with Minecraft's read/write helpers.
package net.minecraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;

public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private byte[] data;
    private int readerIndex, writerIndex;

    /** Stand-in: an empty buffer. */
    public FriendlyByteBuf() { this(new byte[64], 0); }
    /** Stand-in: a buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) { this(bytes.clone(), bytes.length); }
    /** Stand-in: shares the bytes and positions of another buffer's content (copy). */
    public FriendlyByteBuf(FriendlyByteBuf source) { this(source.toByteArray(), source.readableBytes()); }

    private FriendlyByteBuf(byte[] data, int writerIndex) { this.data = data; this.writerIndex = writerIndex; }

    // ---- raw buffer ----
    private void ensure(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }
    private void need(int n) {
        if (readerIndex + n > writerIndex)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
    }
    public int readableBytes() { return writerIndex - readerIndex; }
    public boolean isReadable() { return readableBytes() > 0; }
    public int readerIndex() { return readerIndex; }
    /**
     * This sets the index without the bounds check of Netty's ByteBuf, which throws
     * IndexOutOfBoundsException outside 0..writerIndex. The same holds for writerIndex(int) below,
     * where Netty also checks the index against readerIndex and capacity.
     */
    public FriendlyByteBuf readerIndex(int i) { readerIndex = i; return this; }
    public int writerIndex() { return writerIndex; }
    public FriendlyByteBuf writerIndex(int i) { writerIndex = i; return this; }
    public FriendlyByteBuf clear() { readerIndex = writerIndex = 0; return this; }
    /** Stand-in: the unread bytes. */
    public byte[] toByteArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    public FriendlyByteBuf writeByte(int v) { ensure(1); data[writerIndex++] = (byte) v; return this; }
    public byte readByte() { need(1); return data[readerIndex++]; }
    public short readUnsignedByte() { return (short) (readByte() & 0xFF); }
    public FriendlyByteBuf writeBytes(byte[] b) { ensure(b.length); System.arraycopy(b, 0, data, writerIndex, b.length); writerIndex += b.length; return this; }
    public FriendlyByteBuf readBytes(byte[] dst) { need(dst.length); System.arraycopy(data, readerIndex, dst, 0, dst.length); readerIndex += dst.length; return this; }
    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeShort(int v) { writeByte(v >> 8); return writeByte(v); }
    public short readShort() { return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF); }
    public int readUnsignedShort() { return readShort() & 0xFFFF; }
    public FriendlyByteBuf writeInt(int v) { writeShort(v >> 16); return writeShort(v); }
    public int readInt() { return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF; }
    public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >> 32)); return writeInt((int) v); }
    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }
    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }
    public FriendlyByteBuf writeChar(int c) { return writeShort(c); }
    public char readChar() { return (char) readShort(); }

    // ---- Minecraft helpers ----
    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }
    public int readVarInt() {
        int result = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            result |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return result;
    }
    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) { writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        return writeByte((int) v);
    }
    public long readVarLong() {
        long result = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            result |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return result;
    }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // A string that is too long throws IllegalArgumentException here, where Minecraft throws
        // an EncoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        return writeBytes(b);
    }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) {
        // The length is not checked before allocating. Minecraft throws a DecoderException for a
        // negative length or one above three bytes per allowed character, and uses
        // DecoderException rather than IllegalArgumentException for the final length check too.
        int n = readVarInt();
        byte[] b = new byte[n];
        readBytes(b);
        String s = new String(b, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); return writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeEnum(Enum<?> e) { return writeVarInt(e.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
    public FriendlyByteBuf writeBlockPos(BlockPos p) { return writeLong(p.asLong()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public void writeVec3(Vec3 v) { writeDouble(v.x); writeDouble(v.y); writeDouble(v.z); }
    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }
    public FriendlyByteBuf writeByteArray(byte[] b) { writeVarInt(b.length); return writeBytes(b); }
    /**
     * The length is not compared with the readable bytes before allocating. Minecraft's
     * readByteArray throws a DecoderException when it exceeds them.
     */
    public byte[] readByteArray() { byte[] b = new byte[readVarInt()]; readBytes(b); return b; }
    public FriendlyByteBuf writeVarIntArray(int[] a) { writeVarInt(a.length); for (int v : a) writeVarInt(v); return this; }
    public int[] readVarIntArray() { int[] a = new int[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = readVarInt(); return a; }
    public FriendlyByteBuf writeLongArray(long[] a) { writeVarInt(a.length); for (long v : a) writeLong(v); return this; }
    public long[] readLongArray() { long[] a = new long[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = readLong(); return a; }

    /** NBT in binary form (a null tag is written as an end tag). */
    public FriendlyByteBuf writeNbt(Tag tag) {
        try {
            if (tag == null) writeByte(Tag.TAG_END);
            else NbtIo.writeAnyTag(tag, new DataOutputStream(asOutputStream()));
        } catch (IOException e) { throw new RuntimeException(e); }
        return this;
    }
    public CompoundTag readNbt() {
        try {
            // No size quota applies here, while Minecraft reads network NBT against a fixed byte
            // limit.
            Tag t = NbtIo.readAnyTag(new DataInputStream(asInputStream()));
            // Any root that is not a compound yields null here. Minecraft returns null only for an
            // end tag and throws a DecoderException for any other non-compound type.
            return t instanceof CompoundTag c ? c : null;
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    public <T> void writeCollection(Collection<T> c, StreamEncoder<? super FriendlyByteBuf, T> enc) {
        writeVarInt(c.size());
        for (T t : c) enc.encode(this, t);
    }
    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> dec) {
        int n = readVarInt();
        C c = factory.apply(n);
        for (int i = 0; i < n; i++) c.add(dec.decode(this));
        return c;
    }
    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> dec) { return readCollection(ArrayList::new, dec); }
    public <K, V> void writeMap(Map<K, V> m, StreamEncoder<? super FriendlyByteBuf, K> k, StreamEncoder<? super FriendlyByteBuf, V> v) {
        writeVarInt(m.size());
        m.forEach((a, b) -> { k.encode(this, a); v.encode(this, b); });
    }
    public <K, V> Map<K, V> readMap(StreamDecoder<? super FriendlyByteBuf, K> k, StreamDecoder<? super FriendlyByteBuf, V> v) {
        int n = readVarInt();
        Map<K, V> m = new HashMap<>();
        for (int i = 0; i < n; i++) m.put(k.decode(this), v.decode(this));
        return m;
    }
    public <T> void writeOptional(Optional<T> o, StreamEncoder<? super FriendlyByteBuf, T> enc) {
        writeBoolean(o.isPresent());
        o.ifPresent(t -> enc.encode(this, t));
    }
    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> dec) { return readBoolean() ? Optional.of(dec.decode(this)) : Optional.empty(); }
    public <T> void writeNullable(T t, StreamEncoder<? super FriendlyByteBuf, T> enc) {
        writeBoolean(t != null);
        if (t != null) enc.encode(this, t);
    }
    public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> dec) { return readBoolean() ? dec.decode(this) : null; }

    private OutputStream asOutputStream() {
        return new OutputStream() { @Override public void write(int b) { writeByte(b); } };
    }
    private InputStream asInputStream() {
        return new InputStream() { @Override public int read() { return readableBytes() > 0 ? readByte() & 0xFF : -1; } };
    }
}
