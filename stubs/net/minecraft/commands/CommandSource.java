// Stand-in for Minecraft's CommandSource (host), written from qmodeling's calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
	void sendSystemMessage(Component message);
}
