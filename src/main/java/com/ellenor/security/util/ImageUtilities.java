package com.ellenor.security.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Decoding, scaling and colour helpers for the beacon photos.
 */
public class ImageUtilities {

	/**
	 * CROP fills the whole target and cuts what overflows it, keeping the aspect ratio.
	 */
	public enum ScalingLogic {
		CROP
	}

	/**
	 * A new empty file in the app's pictures folder, for the camera app to write to.
	 */
	public static File createImageTempFile(Context context) throws IOException {
		return File.createTempFile("photo", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
	}

	/**
	 * Decodes the file sampled down by the largest factor that still covers width x height.
	 */
	public static Bitmap decodeFile(String path, int width, int height, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Scales to exactly width x height, cutting the centred overflow of the longer side.
	 */
	public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, ScalingLogic scalingLogic) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		Rect srcRect;
		if ((float) srcWidth / srcHeight > (float) width / height) {
			int cropWidth = srcHeight * width / height;
			int left = (srcWidth - cropWidth) / 2;
			srcRect = new Rect(left, 0, left + cropWidth, srcHeight);
		} else {
			int cropHeight = srcWidth * height / width;
			int top = (srcHeight - cropHeight) / 2;
			srcRect = new Rect(0, top, srcWidth, top + cropHeight);
		}
		Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(scaledBitmap).drawBitmap(bitmap, srcRect, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}

	public static Bitmap toGrayscale(Bitmap bitmap) {
		Bitmap greyBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		new Canvas(greyBitmap).drawBitmap(bitmap, 0, 0, paint);
		return greyBitmap;
	}
}
