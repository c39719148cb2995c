// Stand-in for Minecraft's CollisionContext (host), written from qmodeling's calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
	static CollisionContext empty() {
		return new CollisionContext() {
		};
	}
}
