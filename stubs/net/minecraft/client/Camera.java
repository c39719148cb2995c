// Stand-in for Minecraft's Camera (host), written from qmodeling's calls. The host turns it to the player's view.
package net.minecraft.client;

import org.joml.Quaternionf;

public class Camera {
	private float xRot;
	private float yRot;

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
