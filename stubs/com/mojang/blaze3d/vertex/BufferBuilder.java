// Stand-in for Mojang's BufferBuilder (host), written from qmodeling's calls. It records the vertex positions it is given.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
	private final List<Vector3f> vertices = new ArrayList<>();
	private boolean building = true;

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		ensureBuilding();
		vertices.add(new Vector3f(x, y, z));
		return this;
	}

	@Override
	public VertexConsumer setColor(int red, int green, int blue, int alpha) {
		ensureBuilding();
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		ensureBuilding();
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		ensureBuilding();
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		ensureBuilding();
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		ensureBuilding();
		return this;
	}

	/**
	 * Ends the batch: later writes fail as they do once a batch is drawn.
	 */
	public void end() {
		building = false;
	}

	/**
	 * The recorded positions, in the space of the pose they were added with.
	 */
	public List<Vector3f> vertices() {
		return vertices;
	}

	private void ensureBuilding() {
		if (!building) {
			throw new IllegalStateException("Not building!");
		}
	}
}
