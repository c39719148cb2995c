// Stand-in for Mojang's DefaultVertexFormat (host), written from qmodeling's calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
	/**
	 * Eight ints a vertex: x, y, z (float bits), colour, u, v (float bits), packed light, packed normal.
	 */
	public static final VertexFormat BLOCK = new VertexFormat(32);
}
