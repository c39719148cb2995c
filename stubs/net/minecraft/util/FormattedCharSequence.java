// Stand-in for Minecraft's FormattedCharSequence (host), written from qmodeling's calls.
package net.minecraft.util;

/**
 * A line of text ready to draw; the stand-in keeps its characters without styles.
 */
@FunctionalInterface
public interface FormattedCharSequence {
	FormattedCharSequence EMPTY = () -> "";

	String text();
}
