// Stand-in for Minecraft's NbtAccounter (host), written from qmodeling's calls.
package net.minecraft.nbt;

/** Counts bytes and nesting while reading, and throws past its limits. */
public class NbtAccounter {
	private final long quota;
	private final int maxDepth;
	private long usage;
	private int depth;

	public NbtAccounter(long quota, int maxDepth) {
		this.quota = quota;
		this.maxDepth = maxDepth;
	}

	public static NbtAccounter defaultQuota() {
		return new NbtAccounter(64L * 1024L * 1024L, 512);
	}

	public static NbtAccounter unlimitedHeap() {
		return new NbtAccounter(Long.MAX_VALUE, 512);
	}

	public void accountBytes(long bytes) {
		usage += bytes;
		if (usage > quota) {
			throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
		}
	}

	public void pushDepth() {
		if (++depth > maxDepth) {
			throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
		}
	}

	public void popDepth() {
		depth--;
	}
}
