// Stand-in for Minecraft's Position (host), written from qmodeling's calls.
package net.minecraft.core;

public interface Position {
	double x();

	double y();

	double z();
}
