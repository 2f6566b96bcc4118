package com.syvenia.ivm;

import android.graphics.BitmapFactory;

/**
 * Picks BitmapFactory's inSampleSize from a bounds-only decode.
 */
public class Size {
	/**
	 * The smallest power of two that brings the picture within maxNumOfPixels, without making its
	 * shorter side smaller than minSideLength; -1 leaves either limit out. Unknown bounds (no file)
	 * give 1.
	 */
	public static int computeSampleSize(BitmapFactory.Options opts, int minSideLength, int maxNumOfPixels) {
		int w = opts.outWidth;
		int h = opts.outHeight;
		int sample = 1;
		if (w <= 0 || h <= 0 || maxNumOfPixels == -1) {
			return sample;
		}
		while ((long) ((w + sample - 1) / sample) * ((h + sample - 1) / sample) > maxNumOfPixels
				&& (minSideLength == -1 || Math.min(w, h) / (sample * 2) >= minSideLength)) {
			sample *= 2;
		}
		return sample;
	}
}
