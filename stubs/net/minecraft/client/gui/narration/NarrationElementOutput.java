// Stand-in for Minecraft's NarrationElementOutput (host), written from qmodeling's calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
	void add(NarratedElementType type, Component contents);
}
