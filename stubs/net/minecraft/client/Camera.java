// Stand-in for Minecraft's Camera (host), written from qmodeling's calls. The host turns it to the player's view.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
	private float xRot;
	private float yRot;
	private Vec3 position = Vec3.ZERO;

	/** Puts the camera at the entity's eyes (nine tenths of its height), looking where it looks. */
	public void setup(Entity entity) {
		position = entity.position().add(0.0D, entity.getType().getHeight() * 0.9D, 0.0D);
		setRotation(entity.getYRot(), entity.getXRot());
	}

	public Vec3 getPosition() {
		return position;
	}

	public void setRotation(float yRot, float xRot) {
		this.yRot = yRot;
		this.xRot = xRot;
	}

	public float getXRot() {
		return xRot;
	}

	public float getYRot() {
		return yRot;
	}

	/**
	 * Turns model space to face the viewer: a camera looking north (yRot 180) gives no turn.
	 */
	public Quaternionf rotation() {
		return new Quaternionf().rotationYXZ((float) Math.toRadians(180.0F - yRot), (float) Math.toRadians(-xRot), 0.0F);
	}
}
