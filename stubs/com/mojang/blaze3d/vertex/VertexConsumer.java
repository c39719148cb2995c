// Stand-in for Mojang's VertexConsumer (host), written from qmodeling's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {
	VertexConsumer addVertex(float x, float y, float z);

	VertexConsumer setColor(int red, int green, int blue, int alpha);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setUv1(int u, int v);

	VertexConsumer setUv2(int u, int v);

	VertexConsumer setNormal(float x, float y, float z);

	default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
		Vector3f position = pose.pose().transformPosition(x, y, z, new Vector3f());
		return addVertex(position.x, position.y, position.z);
	}

	default VertexConsumer setColor(float red, float green, float blue, float alpha) {
		return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
	}

	default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
		Vector3f normal = pose.normal().transform(x, y, z, new Vector3f());
		// Normalises any non-zero result; the real pose normalises only after a non-uniform scale.
		if (normal.lengthSquared() > 0.0F) {
			normal.normalize();
		}
		return setNormal(normal.x, normal.y, normal.z);
	}
}
