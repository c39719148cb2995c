// Stand-in for Minecraft's NbtIo (host), written from qmodeling's calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The binary NBT format: a type byte, an empty name, then the payload; "compressed" is gzip. */
public final class NbtIo {
	private NbtIo() {
	}

	/**
	 * Finishes the gzip data but leaves the caller's stream open; Minecraft's writeCompressed
	 * closes it.
	 */
	public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
		GZIPOutputStream gzip = new GZIPOutputStream(output);
		DataOutputStream data = new DataOutputStream(gzip);
		write(tag, data);
		data.flush();
		gzip.finish();
	}

	public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
		try (OutputStream output = Files.newOutputStream(path)) {
			writeCompressed(tag, output);
		}
	}

	/**
	 * Leaves the given stream open; Minecraft's readCompressed closes it when done.
	 */
	public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
		return read(new DataInputStream(new GZIPInputStream(input)), accounter);
	}

	public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
		try (InputStream input = Files.newInputStream(path)) {
			return readCompressed(input, accounter);
		}
	}

	public static void write(CompoundTag tag, DataOutput output) throws IOException {
		writeUnnamedTag(tag, output);
	}

	public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
		output.writeByte(tag.getId());
		if (tag.getId() != Tag.TAG_END) {
			output.writeUTF("");
			tag.write(output);
		}
	}

	/** The network form: type byte and payload, no name. */
	public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
		output.writeByte(tag.getId());
		tag.write(output);
	}

	public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
		byte type = input.readByte();
		return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(type, input, accounter);
	}

	public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
		if (readUnnamedTag(input, accounter) instanceof CompoundTag tag) {
			return tag;
		}
		throw new IOException("Root tag must be a named compound tag");
	}

	public static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
		byte type = input.readByte();
		if (type == Tag.TAG_END) {
			return EndTag.INSTANCE;
		}
		input.readUTF();
		return readPayload(type, input, accounter);
	}

	/**
	 * Charges only payload sizes, such as one byte for a byte tag; Minecraft also charges each
	 * tag's object overhead, so the same quota lets more data through here.
	 */
	private static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
		switch (type) {
			case Tag.TAG_BYTE -> {
				accountAll(accounter, 1);
				return ByteTag.valueOf(input.readByte());
			}
			case Tag.TAG_SHORT -> {
				accountAll(accounter, 2);
				return ShortTag.valueOf(input.readShort());
			}
			case Tag.TAG_INT -> {
				accountAll(accounter, 4);
				return IntTag.valueOf(input.readInt());
			}
			case Tag.TAG_LONG -> {
				accountAll(accounter, 8);
				return LongTag.valueOf(input.readLong());
			}
			case Tag.TAG_FLOAT -> {
				accountAll(accounter, 4);
				return FloatTag.valueOf(input.readFloat());
			}
			case Tag.TAG_DOUBLE -> {
				accountAll(accounter, 8);
				return DoubleTag.valueOf(input.readDouble());
			}
			case Tag.TAG_BYTE_ARRAY -> {
				int length = input.readInt();
				accountAll(accounter, 4L + length);
				byte[] data = new byte[length];
				input.readFully(data);
				return new ByteArrayTag(data);
			}
			case Tag.TAG_STRING -> {
				String value = input.readUTF();
				accountAll(accounter, 2L + value.length() * 2L);
				return StringTag.valueOf(value);
			}
			case Tag.TAG_LIST -> {
				accounter.pushDepth();
				byte elementType = input.readByte();
				int length = input.readInt();
				accountAll(accounter, 5L + length * 4L);
				ListTag list = new ListTag();
				for (int i = 0; i < length; i++) {
					list.add(readPayload(elementType, input, accounter));
				}
				accounter.popDepth();
				return list;
			}
			case Tag.TAG_COMPOUND -> {
				accounter.pushDepth();
				CompoundTag compound = new CompoundTag();
				byte childType;
				while ((childType = input.readByte()) != Tag.TAG_END) {
					String key = input.readUTF();
					accountAll(accounter, 2L + key.length() * 2L);
					compound.put(key, readPayload(childType, input, accounter));
				}
				accounter.popDepth();
				return compound;
			}
			case Tag.TAG_INT_ARRAY -> {
				int length = input.readInt();
				accountAll(accounter, 4L + length * 4L);
				int[] data = new int[length];
				for (int i = 0; i < length; i++) {
					data[i] = input.readInt();
				}
				return new IntArrayTag(data);
			}
			case Tag.TAG_LONG_ARRAY -> {
				int length = input.readInt();
				accountAll(accounter, 4L + length * 8L);
				long[] data = new long[length];
				for (int i = 0; i < length; i++) {
					data[i] = input.readLong();
				}
				return new LongArrayTag(data);
			}
			default -> throw new IOException("Invalid tag type " + type);
		}
	}

	private static void accountAll(NbtAccounter accounter, long bytes) {
		if (bytes < 0) {
			throw new NbtAccounterException("Negative length");
		}
		accounter.accountBytes(bytes);
	}
}
