package org.valravia.camera;

import android.content.Context;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The capture screen's preview: opens the camera while its surface exists and releases it when
 * the surface goes.
 */
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String LOGTAG = "Camera_Preview";

	private android.hardware.Camera camera;
	private int cameraId = 0;
	private boolean front = false;

	public PreviewView(Context context)
	{
		super(context);
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public int getNumberOfCameras()
	{
		return android.hardware.Camera.getNumberOfCameras();
	}

	/** "front" or "back", for the camera in use. */
	public String getCameraState()
	{
		return front ? "front" : "back";
	}

	public void autoFocus(AutoFocusCallback callback)
	{
		if (camera != null)
			camera.autoFocus(callback);
	}

	/** Hands the JPEG on to callback, then restarts the preview. */
	public void takePicture(final PictureCallback callback)
	{
		if (camera == null)
			return;
		camera.takePicture(null, null, new PictureCallback()
		{
			public void onPictureTaken(byte[] data, android.hardware.Camera c)
			{
				callback.onPictureTaken(data, c);
				c.startPreview();
			}
		});
	}

	public void switchCamera()
	{
		int n = getNumberOfCameras();
		if (n < 2)
			return;
		cameraId = (cameraId + 1) % n;
		releaseCamera();
		openCamera(getHolder());
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		openCamera(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		releaseCamera();
	}

	private void openCamera(SurfaceHolder holder)
	{
		try
		{
			CameraInfo info = new CameraInfo();
			android.hardware.Camera.getCameraInfo(cameraId, info);
			front = info.facing == CameraInfo.CAMERA_FACING_FRONT;
			camera = android.hardware.Camera.open(cameraId);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (Exception e)
		{
			Log.e(LOGTAG, "openCamera()...", e);
		}
	}

	private void releaseCamera()
	{
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
