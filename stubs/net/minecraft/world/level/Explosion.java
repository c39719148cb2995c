// Stand-in for Minecraft's Explosion (host), written from qmodeling's calls.
package net.minecraft.world.level;

/** Only passed along to explosion resistance queries; the host makes no explosions. */
public class Explosion {
}
