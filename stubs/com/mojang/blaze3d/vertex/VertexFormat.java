// Stand-in for Mojang's VertexFormat (host), written from qmodeling's calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
	private final int vertexSize;

	public VertexFormat(int vertexSize) {
		this.vertexSize = vertexSize;
	}

	/**
	 * Bytes per vertex.
	 */
	public int getVertexSize() {
		return vertexSize;
	}
}
