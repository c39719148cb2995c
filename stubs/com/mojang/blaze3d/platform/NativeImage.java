// Stand-in for Mojang's NativeImage (host), written from qmodeling's calls. Pixels are kept in memory as ABGR ints.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

	private final int width;
	private final int height;
	private final int[] pixels;

	/**
	 * clear is ignored here, so pixels always start zeroed, unlike the real class when clear is
	 * false.
	 */
	public NativeImage(int width, int height, boolean clear) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	/**
	 * Reads a PNG; any other format is refused.
	 */
	public static NativeImage read(InputStream stream) throws IOException {
		byte[] bytes = stream.readAllBytes();
		for (int i = 0; i < PNG_SIGNATURE.length; i++) {
			if (bytes.length <= i || bytes[i] != PNG_SIGNATURE[i]) {
				throw new IOException("Bad PNG Signature");
			}
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null) {
			throw new IOException("Could not load image");
		}
		NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
		for (int y = 0; y < result.height; y++) {
			for (int x = 0; x < result.width; x++) {
				int argb = image.getRGB(x, y);
				result.setPixelRGBA(x, y, (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16));
			}
		}
		return result;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setPixelRGBA(int x, int y, int abgr) {
		pixels[y * width + x] = abgr;
	}

	public int getPixelRGBA(int x, int y) {
		return pixels[y * width + x];
	}

	/**
	 * Frees nothing; the real close frees the pixels, and later reads fail.
	 */
	@Override
	public void close() {
	}
}
