package org.valravia.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap steps of the capture screen. Each method that makes a new bitmap recycles the one it
 * replaces.
 */
public class BitmapUtil
{
	/** The longer side of a resized photo, in pixels. */
	private static final int MAX_SIDE = 1024;

	public static Bitmap resizeBitmapAndRecycleRawBitmap(Bitmap raw)
	{
		int side = Math.max(raw.getWidth(), raw.getHeight());
		if (side <= MAX_SIDE)
			return raw;
		float scale = (float) MAX_SIDE / side;
		Bitmap bmp = Bitmap.createScaledBitmap(raw, Math.round(raw.getWidth() * scale),
				Math.round(raw.getHeight() * scale), true);
		raw.recycle();
		return bmp;
	}

	/**
	 * angle is Camera.calcSensor's code: 1 needs no turn, 2, 3 and 4 turn the picture 90, 180
	 * and 270 degrees clockwise.
	 */
	public static Bitmap adjustDirectionAndRecycleRawBitmap(Bitmap raw, int angle)
	{
		int degrees = (angle - 1) * 90;
		if (degrees <= 0 || degrees >= 360)
			return raw;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap bmp = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
		raw.recycle();
		return bmp;
	}

	/** JPEG bytes, stepping the quality down by 10 until they fit maxBytes or quality reaches 10. */
	public static byte[] compressBitmap(Bitmap bmp, int maxBytes, int quality)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() > maxBytes && quality > 10)
		{
			quality -= 10;
			out.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}
}
