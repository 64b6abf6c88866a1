package com.beldeza;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;

/**
 * Image processing for the photo and logo editors: scaling, rotation and the colour effects that
 * EffectsAdapter lists. Each call returns a new bitmap and leaves the source as it was.
 */
public class SSCLib {

	// One row per effect, in EffectsAdapter's order from 1: saturation, contrast about mid grey,
	// red, green and blue gains, and a brightness offset on the 0..255 scale.
	private static final float[][] EFFECTS = {
			{1.2f, 1.1f, 1f, 1f, 1f, 8f}, // 1 Instafix: a little livelier
			{0f, 1.5f, 1f, 1f, 1f, 0f}, // 2 Ansel: hard black and white
			{1.4f, 1.3f, 1.1f, 1f, 0.9f, 0f}, // 3 Testino: rich and warm
			{1.3f, 1.2f, 1.05f, 1.1f, 0.75f, 0f}, // 4 XPro: cross-processed, yellow-green
			{0.5f, 0.85f, 1.1f, 1f, 0.8f, 25f}, // 5 Retro: faded and warm
			{0f, 1f, 1f, 1f, 1f, 0f}, // 6 Black and white
			{0f, 1f, 1.07f, 0.89f, 0.66f, 0f}, // 7 Sepia
			{0f, 1f, 0.7f, 0.95f, 1.1f, 0f}, // 8 Cyano
			{1.1f, 1f, 1.1f, 1f, 0.9f, 15f}, // 9 Georgia: soft warm light
			{0.7f, 0.9f, 1.1f, 1f, 0.85f, 20f}, // 10 Sahara: dusty
			{1.3f, 1.6f, 1f, 1f, 1f, -10f}, // 11 HDR: strong contrast and colour
	};

	public static Bitmap resize(Bitmap src, int width, int height) {
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	// Turns clockwise by degrees; a quarter turn swaps width and height.
	public static Bitmap rotate(Bitmap src, int degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}

	// Applies effect 1..11 pixel by pixel. The result is mutable, so callers may copy it.
	public static Bitmap filterPhoto(Bitmap src, int effect) {
		float[] e = EFFECTS[effect - 1];
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(e[0]);
		float[] m = cm.getArray();
		// v' = gain * (contrast * (v - 128) + 128) + brightness, on the saturated colour rows
		for (int row = 0; row < 3; row++) {
			float gain = e[1] * e[2 + row];
			for (int col = 0; col < 4; col++) {
				m[row * 5 + col] *= gain;
			}
			m[row * 5 + 4] = 128 * (1 - e[1]) * e[2 + row] + e[5];
		}

		int w = src.getWidth(), h = src.getHeight();
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int a = c >>> 24, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
			px[i] = (a << 24) | (channel(m, 0, r, g, b, a) << 16) | (channel(m, 5, r, g, b, a) << 8)
					| channel(m, 10, r, g, b, a);
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	// One output channel of the 4x5 colour matrix, clamped to 0..255.
	private static int channel(float[] m, int row, int r, int g, int b, int a) {
		float v = m[row] * r + m[row + 1] * g + m[row + 2] * b + m[row + 3] * a + m[row + 4];
		return v < 0 ? 0 : v > 255 ? 255 : (int) v;
	}
}
