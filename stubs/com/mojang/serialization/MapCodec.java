// Stand-in for DataFixerUpper's MapCodec (host), written from qmodeling's calls.
package com.mojang.serialization;

import java.util.function.Function;

/** A block codec: here it only makes the block from its properties. */
public final class MapCodec<A> {
	private final Function<?, A> factory;

	public <P> MapCodec(Function<P, A> factory) {
		this.factory = factory;
	}

	@SuppressWarnings("unchecked")
	public <P> A create(P properties) {
		return ((Function<P, A>) factory).apply(properties);
	}
}
