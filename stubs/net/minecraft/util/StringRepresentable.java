// Stand-in for Minecraft's StringRepresentable (host), written from qmodeling's calls.
package net.minecraft.util;

public interface StringRepresentable {
	String getSerializedName();
}
