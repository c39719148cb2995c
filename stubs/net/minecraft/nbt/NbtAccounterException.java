// Stand-in for Minecraft's NbtAccounterException (host), written from qmodeling's calls.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
	public NbtAccounterException(String message) {
		super(message);
	}
}
