/*
 * Holds an AWT image with its ARGB pixels grabbed into an int array, plus a blend mode.
 * Image-backed textures register in a static cache, so initCache must run first, because
 * addToCache indexes the array without creating it; flushCache later drops their images. load
 * decodes encoded bytes, waits through a MediaTracker and picks a blend mode from the alpha
 * channel.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

class Texture {
	Image image;
	int width;
	int height;
	int pixels[] = null;
	int blendMode = 0;
	// Non-zero makes the scaling blitters sample bilinearly instead of taking the nearest texel.
	int filterMode = 0;
	int cursor = 0;
	int pixelCount;
	static int cacheCount = 0;
	static int cacheCapacity = 32;
	static Texture[] cache = null;

	Texture(int width, int height) {
		this.width = width;
		this.height = height;
		// One spare slot past the last pixel keeps reads of index + 1 at the final pixel in
		// bounds.
		pixels = new int[this.width * this.height + 1];
		pixelCount = width * height;
	}

	Texture(Image image) {
		addToCache(this);
		this.image = image;
		width = image.getWidth(null);
		height = image.getHeight(null);
		pixels = new int[width * height + 1];
		pixelCount = width * height;
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		try {
			// A partial grab leaves a cached texture with no pixels and zero size.
			if (!grabber.grabPixels() || (grabber.status() & ImageObserver.ALLBITS) == 0) {
				pixels = null;
				width = height = 0;
				return;
			}
		} catch (InterruptedException ex) {
			// An interrupted grab is left like a partial one, and the interrupt is kept.
			pixels = null;
			width = height = 0;
			Thread.currentThread().interrupt();
			return;
		}
	}

	static Texture load(byte data[], int offset, int length, int blend, Component component) {
		try {
			Image image = Toolkit.getDefaultToolkit().createImage(data, offset, length);
			MediaTracker tracker = new MediaTracker(component);
			tracker.addImage(image, 1);
			tracker.waitForID(1);
			int width = image.getWidth(component);
			int height = image.getHeight(component);
			int pixelTotal = width * height;
			int[]   pixels = new int[pixelTotal + 1];
			PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
			if (!grabber.grabPixels() || (grabber.status() & ImageObserver.ALLBITS) == 0)
				return null;
			image = component.createImage(new MemoryImageSource(width, height, pixels, 0, width));
			Texture texture = new Texture(image);
			// A non-negative blend forces the mode, while a negative one asks for it to be
			// detected from alpha.
			if (blend >= 0) {
				texture.blendMode = blend;
				return texture;
			}
			int minAlpha = 255;
			int maxAlpha = 0;
			int alpha;
			for (int p = 0; p < pixelTotal; p++) {
				alpha = pixels[p] >> 24 & 0xff;
				// Any partly transparent pixel (alpha 33 to 249) means mode 8 at once. If every
				// alpha is near 0 or near 255, any alpha below 250 means mode 1, and fully opaque
				// images keep mode 0.
				if (alpha > 32 && alpha < 250) {
					texture.blendMode = 8;
					return texture;
				}
				if (alpha < minAlpha)
					minAlpha = alpha;
				if (alpha > maxAlpha)
					maxAlpha = alpha;
			}
			if (minAlpha < 250) {
				texture.blendMode = 1;
				return texture;
			}
			if (minAlpha < 128)
				texture.blendMode = 0;
			return texture;
		} catch (InterruptedException ex) {
			return null;
		}
	}

	Texture filter(ColorMatrixFilter matrix, Component component) {
		Image filtered = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), matrix));
		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(filtered, 1);
		try {
			tracker.waitForID(1);
		} catch (InterruptedException ex) {
			return null;
		}
		Texture texture = new Texture(filtered);
		texture.blendMode = blendMode;
		return texture;
	}

	int pixelAt(int x, int y) {
		return pixels[y * width + x];
	}

	/**
	 * index is the top-left pixel index, and fracX and fracY are the horizontal and vertical
	 * weights out of 256; past the last pixel, the row below wraps to the top.
	 */
	int sampleBilinear(int index, int fracX, int fracY) {
		int below = index + width;
		if (below >= pixelCount)
			below -= pixelCount;
		int inverse = 256 - fracX;
		int topLeft = pixels[index];
		int topRight = pixels[index + 1];
		int topA = (topLeft >> 24 & 0xff) * inverse + (topRight >> 24 & 0xff) * fracX;
		int topR = (topLeft >> 16 & 0xff) * inverse + (topRight >> 16 & 0xff) * fracX;
		int topG = (topLeft >> 8 & 0xff) * inverse + (topRight >> 8 & 0xff) * fracX;
		int topB = (topLeft & 0xff) * inverse + (topRight & 0xff) * fracX;
		int bottomLeft = pixels[below];
		int bottomRight = pixels[below + 1];
		int bottomA = (bottomLeft >> 24 & 0xff) * inverse + (bottomRight >> 24 & 0xff) * fracX;
		int bottomR = (bottomLeft >> 16 & 0xff) * inverse + (bottomRight >> 16 & 0xff) * fracX;
		int bottomG = (bottomLeft >> 8 & 0xff) * inverse + (bottomRight >> 8 & 0xff) * fracX;
		int bottomB = (bottomLeft & 0xff) * inverse + (bottomRight & 0xff) * fracX;
		inverse = 256 - fracY;
		int a = topA * inverse + bottomA * fracY;
		int r = topR * inverse + bottomR * fracY;
		int g = topG * inverse + bottomG * fracY;
		int b = topB * inverse + bottomB * fracY;
		// Each channel ends in bits 16 to 23 after two 256 weightings; alpha keeps only its top 7
		// bits, so two pixels with alpha 255 give 0x7F.
		return (a & 0xfe0000) << 7 | r & 0xff0000 | (g & 0xff0000) >> 8 | (b & 0xff0000) >> 16;
	}

	static void initCache() {
		cacheCount = 0;
		cacheCapacity = 32;
		cache = new Texture[cacheCapacity];
	}

	private static void addToCache(Texture texture) {
		if (cacheCount == cacheCapacity) {
			// A full cache doubles, from 32 to 64, copying the existing entries.
			cacheCapacity <<= 1;
			Texture[] grown = new Texture[cacheCapacity];
			for (int i = 0; i < cacheCount; i++)
				grown[i] = cache[i];
			cache = null;
			cache = grown;
		}
		cache[cacheCount++] = texture;
	}

	static void flushCache() {
		// Only the image references are dropped; the pixel arrays stay with their textures.
		for (int i = 0; i < cacheCount; i++)
			cache[i].image = null;
		cacheCount = 0;
	}
}
