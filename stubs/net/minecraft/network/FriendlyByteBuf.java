// Stand-in for Minecraft's FriendlyByteBuf (host), written from qmodeling's calls.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** A growable byte buffer with separate read and write positions, big-endian like the wire. */
public class FriendlyByteBuf {
	private static final long NETWORK_NBT_QUOTA = 2L * 1024L * 1024L;
	private byte[] data;
	private int writerIndex;
	private int readerIndex;

	public FriendlyByteBuf() {
		this.data = new byte[64];
	}

	public FriendlyByteBuf(byte[] bytes) {
		this.data = bytes.clone();
		this.writerIndex = bytes.length;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(data, writerIndex);
	}

	public int readableBytes() {
		return writerIndex - readerIndex;
	}

	private void ensure(int extra) {
		if (writerIndex + extra > data.length) {
			data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
		}
	}

	private void need(int count) {
		if (readableBytes() < count) {
			throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + count + ") exceeds writerIndex(" + writerIndex + ")");
		}
	}

	public FriendlyByteBuf writeByte(int value) {
		ensure(1);
		data[writerIndex++] = (byte) value;
		return this;
	}

	public byte readByte() {
		need(1);
		return data[readerIndex++];
	}

	public FriendlyByteBuf writeBytes(byte[] bytes) {
		ensure(bytes.length);
		System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
		writerIndex += bytes.length;
		return this;
	}

	public byte[] readBytes(int count) {
		need(count);
		byte[] result = Arrays.copyOfRange(data, readerIndex, readerIndex + count);
		readerIndex += count;
		return result;
	}

	public FriendlyByteBuf writeBoolean(boolean value) {
		return writeByte(value ? 1 : 0);
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public FriendlyByteBuf writeInt(int value) {
		for (int shift = 24; shift >= 0; shift -= 8) {
			writeByte(value >>> shift);
		}
		return this;
	}

	public int readInt() {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = value << 8 | readByte() & 0xFF;
		}
		return value;
	}

	public FriendlyByteBuf writeLong(long value) {
		for (int shift = 56; shift >= 0; shift -= 8) {
			writeByte((int) (value >>> shift));
		}
		return this;
	}

	public long readLong() {
		long value = 0L;
		for (int i = 0; i < 8; i++) {
			value = value << 8 | readByte() & 0xFFL;
		}
		return value;
	}

	public FriendlyByteBuf writeFloat(float value) {
		return writeInt(Float.floatToIntBits(value));
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public FriendlyByteBuf writeDouble(double value) {
		return writeLong(Double.doubleToLongBits(value));
	}

	public double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	public FriendlyByteBuf writeVarInt(int value) {
		while ((value & ~0x7F) != 0) {
			writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		return writeByte(value);
	}

	public int readVarInt() {
		int value = 0;
		int shift = 0;
		byte current;
		do {
			current = readByte();
			value |= (current & 0x7F) << shift;
			shift += 7;
			if (shift > 35) {
				throw new RuntimeException("VarInt too big");
			}
		} while ((current & 0x80) != 0);
		return value;
	}

	/**
	 * Writes a string of any length, unlike Minecraft, which throws once the string passes 32767
	 * characters.
	 */
	public FriendlyByteBuf writeUtf(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		writeVarInt(bytes.length);
		return writeBytes(bytes);
	}

	/**
	 * Accepts any length prefix, unlike Minecraft, whose readUtf() rejects strings past 32767
	 * characters.
	 */
	public String readUtf() {
		return new String(readBytes(readVarInt()), StandardCharsets.UTF_8);
	}

	public FriendlyByteBuf writeBlockPos(BlockPos pos) {
		return writeLong(pos.asLong());
	}

	public BlockPos readBlockPos() {
		return BlockPos.of(readLong());
	}

	/** The tag's type byte, then its payload without a name; null is written as an end tag. */
	public FriendlyByteBuf writeNbt(Tag tag) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, output);
			output.flush();
			return writeBytes(bytes.toByteArray());
		} catch (IOException e) {
			// This stub throws an UncheckedIOException here, where Minecraft throws an
			// EncoderException.
			throw new UncheckedIOException(e);
		}
	}

	/** Null for an end tag; a payload past the network quota throws. */
	public CompoundTag readNbt() {
		ByteArrayInputStream bytes = new ByteArrayInputStream(data, readerIndex, readableBytes());
		int before = bytes.available();
		try {
			Tag tag = NbtIo.readAnyTag(new DataInputStream(bytes), new NbtAccounter(NETWORK_NBT_QUOTA, 512));
			readerIndex += before - bytes.available();
			if (tag == EndTag.INSTANCE) {
				return null;
			}
			if (!(tag instanceof CompoundTag compound)) {
				// This stub throws an IllegalStateException for a tag that is not a compound,
				// where Minecraft throws a DecoderException.
				throw new IllegalStateException("Expected a compound tag, found type " + tag.getId());
			}
			return compound;
		} catch (IOException e) {
			// This stub throws an UncheckedIOException here, where Minecraft throws a
			// DecoderException.
			throw new UncheckedIOException(e);
		}
	}
}
