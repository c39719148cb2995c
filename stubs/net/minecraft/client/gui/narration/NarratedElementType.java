// Stand-in for Minecraft's NarratedElementType (host), written from qmodeling's calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
	TITLE,
	POSITION,
	HINT,
	USAGE
}
