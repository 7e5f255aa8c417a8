package org.valravia.camera;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hands the last photo from the capture screen to its caller, through a file in the app's cache
 * folder.
 */
public class CameraCache
{
	private static final String LOGTAG = "Camera_Preview";
	private static final String CACHE_FILE = "camera_cache.jpg";

	private static File file(Context context)
	{
		return new File(context.getCacheDir(), CACHE_FILE);
	}

	/** True when the photo was kept. */
	public static boolean putCamera(Context context, byte[] data)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(file(context));
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (IOException e)
		{
			Log.e(LOGTAG, "putCamera()...", e);
			return false;
		}
	}

	/** The kept photo, or null when there is none. */
	public static byte[] getCamera(Context context)
	{
		File f = file(context);
		if (!f.exists())
			return null;
		try
		{
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			try
			{
				byte[] data = new byte[(int) f.length()];
				in.readFully(data);
				return data;
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			Log.e(LOGTAG, "getCamera()...", e);
			return null;
		}
	}

	public static void clearCamera(Context context)
	{
		file(context).delete();
	}
}
