// Stand-in for Minecraft's RandomSource (host), written from qmodeling's calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	static RandomSource create() {
		return create(new Random().nextLong());
	}

	static RandomSource create(long seed) {
		Random random = new Random(seed);
		return new RandomSource() {
			@Override
			public void setSeed(long seed) {
				random.setSeed(seed);
			}

			@Override
			public double nextGaussian() {
				return random.nextGaussian();
			}
		};
	}

	void setSeed(long seed);

	double nextGaussian();
}
