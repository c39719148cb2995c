// Stand-in for Minecraft's FormattedText (host), written from qmodeling's calls.
package net.minecraft.network.chat;

public interface FormattedText {
	String getString();
}
