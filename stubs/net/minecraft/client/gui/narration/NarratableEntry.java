// Stand-in for Minecraft's NarratableEntry (host), written from qmodeling's calls. Nothing is narrated.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
