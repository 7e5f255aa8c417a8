/*
 * Robolectric tests for taking photos. They cover the Camera capture screen and how it hands the
 * photo over through Camera.getCamera, the stored size limit and fallback file behind getCamera,
 * and BitmapUtil's rotate, shrink and compress helpers. They also cover Activity04's camera button
 * and CameraActivity's remote shutter, which CHAR messages from the tag drive. Surfaces never
 * appear by themselves here, so the tests call the surface callbacks directly to make a preview
 * ready or to take it away. Photo tests count the files in the public DCIM Camera folder, and the
 * burst tests poll for them because those photos arrive in the background.
 */
package seat.bluetooth.smartfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.valravia.camera.BitmapUtil;
import org.valravia.camera.Camera;
import org.valravia.camera.CameraCache;
import org.valravia.camera.PreviewView;

import seat.bluetooth.DBB.Activity04;

public class CameraTest extends AppTestBase {

	static final String TAG_ADDRESS = "AA:BB:CC:DD:EE:01";

	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void backAndFrontCamera() {
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		CameraInfo front = new CameraInfo();
		front.facing = CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The surface appears, as Android makes it when the screen shows. */
	static void surfaceShown(SurfaceView view) {
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(view.getHolder());
	}

	@Test
	public void captureScreenSavesThePhotoToItsFileAndHandsItOver() throws Exception {
		// The output file starts with three bytes, so the test can tell that capturing rewrites
		// it.
		File out = new File(Environment.getExternalStorageDirectory(), "out.jpg");
		FileOutputStream old = new FileOutputStream(out);
		old.write(new byte[] { 1, 2, 3 });
		old.close();
		Camera capture = Robolectric.buildActivity(Camera.class,
				new Intent().putExtra(Camera.EXTRA_OUTPUT_FILE, out.getPath())).setup().get();
		ViewGroup frame = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		// The capture layout is read by position: child 0 is the preview, child 2 the shutter and
		// child 4 the camera switch.
		assertEquals(5, frame.getChildCount());
		PreviewView preview = (PreviewView) frame.getChildAt(0);
		surfaceShown(preview);
		assertEquals("back", preview.getCameraState());

		frame.getChildAt(2).performClick();
		// The captured data is empty here, so the file is rewritten to zero bytes; the same bytes
		// are handed over once through getCamera, and a second call finds nothing.
		assertEquals(0, out.length());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertArrayEquals(new byte[0], Camera.getCamera(app));
		assertNull(Camera.getCamera(app));

		frame.getChildAt(4).performClick();
		assertEquals("front", preview.getCameraState());

		// Back after a capture still cancels: the result becomes RESULT_CANCELED and the screen
		// finishes.
		capture.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		assertTrue(capture.isFinishing());
	}

	@Test
	public void getCameraStepsTheSizeDownAndFallsBackToTheFixedFile() throws Exception {
		CameraCache.putCamera(app, new byte[] { 7 });
		assertArrayEquals(new byte[] { 7 }, Camera.getCamera(app));
		// A cached photo is returned once; each later miss lowers the MAX_CAMERA_SIZE preference,
		// from 393216 to 327680 bytes, and it stays at 327680.
		int[] steps = { 384 * 1024, 320 * 1024, 320 * 1024 };
		for (int step : steps) {
			assertNull(Camera.getCamera(app));
			assertEquals(step, app.getSharedPreferences("dog_camera", 0).getInt("MAX_CAMERA_SIZE", 0));
		}
		// Once mycamera.jpg exists in external storage, getCamera returns its bytes instead of
		// null.
		FileOutputStream f = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "mycamera.jpg"));
		f.write(new byte[] { 9, 9 });
		f.close();
		assertArrayEquals(new byte[] { 9, 9 }, Camera.getCamera(app));
	}

	@Test
	public void bitmapTurnsByTheSensorCodeAndShrinksToFit() {
		Bitmap raw = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		// Code 1 must return the same bitmap untouched; codes 2 to 4 on a 100x50 image must give
		// 50x100, 100x50 and 50x100 and recycle the input.
		assertSame(raw, BitmapUtil.adjustDirectionAndRecycleRawBitmap(raw, 1));
		int[][] sizes = { { 50, 100 }, { 100, 50 }, { 50, 100 } };
		for (int code = 2; code <= 4; code++) {
			Bitmap in = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
			Bitmap turned = BitmapUtil.adjustDirectionAndRecycleRawBitmap(in, code);
			assertEquals(sizes[code - 2][0], turned.getWidth());
			assertEquals(sizes[code - 2][1], turned.getHeight());
			assertTrue(in.isRecycled());
		}

		// A small bitmap comes back as it is, while 2048x1536 is halved to 1024x768 and the
		// original recycled.
		assertSame(raw, BitmapUtil.resizeBitmapAndRecycleRawBitmap(raw));
		Bitmap big = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);
		Bitmap small = BitmapUtil.resizeBitmapAndRecycleRawBitmap(big);
		assertEquals(1024, small.getWidth());
		assertEquals(768, small.getHeight());
		assertTrue(big.isRecycled());

		Bitmap noisy = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// Seeded random pixels give a repeatable image that compresses badly, so the size limits
		// below really force a lower quality.
		Random random = new Random(1);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				noisy.setPixel(x, y, random.nextInt());
		// best is the output with no limit; a limit of half of it must be met, while a one-byte
		// limit cannot be met and must still yield data rather than an empty array.
		int best = BitmapUtil.compressBitmap(noisy, Integer.MAX_VALUE, 100).length;
		assertTrue(BitmapUtil.compressBitmap(noisy, best / 2, 100).length <= best / 2);
		assertTrue(BitmapUtil.compressBitmap(noisy, 1, 100).length > 1);
	}

	@Test
	public void activity04sCameraButtonStartsTheCaptureScreenAndItsBarWorks() {
		Activity04 a = Robolectric.buildActivity(Activity04.class,
				new Intent().putExtra("setting", TAG_ADDRESS)).setup().get();
		// The bar buttons send ToActivity messages, whose target numbers are checked as sent.
		a.findViewById(R.id.ImageButton03).performClick();
		assertEquals("ToActivity#03#" + TAG_ADDRESS, lastSent());
		a.findViewById(R.id.ImageButton05).performClick();
		assertEquals("ToActivity#04#" + TAG_ADDRESS, lastSent());

		// The camera button starts the capture screen for a result, with an output file under
		// doone/photos in external storage whose folder already exists, and Activity04 finishes.
		a.findViewById(R.id.but_camera).performClick();
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Camera.class.getName(), capture.getComponent().getClassName());
		String file = capture.getStringExtra(Camera.EXTRA_OUTPUT_FILE);
		assertTrue(file.startsWith(Environment.getExternalStorageDirectory() + "/doone/photos/"));
		assertTrue(new File(file).getParentFile().isDirectory());
		assertTrue(a.isFinishing());
	}

	static int photos(File dir) {
		// File.list gives null for a folder that does not exist yet, which counts as no photos.
		String[] names = dir.list();
		return names == null ? 0 : names.length;
	}

	@Test
	public void remoteShutterTakesOneOrThreePhotosOnTheTagsKey() throws Exception {
		File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class,
				new Intent().putExtra("setting", TAG_ADDRESS)).setup().get();
		surfaceShown((SurfaceView) cam.findViewById(R.id.surfaceView));

		// With the back camera, the on-screen button and a CHAR message each take one photo.
		cam.findViewById(R.id.takepicture).performClick();
		assertEquals(1, photos(dcim));
		// A short pause keeps the two shots apart in time.
		Thread.sleep(5);
		send("CHAR#" + TAG_ADDRESS);
		assertEquals(2, photos(dcim));
		for (String name : dcim.list())
			assertTrue(name.endsWith(".jpg"));

		// After switching to camera 1, the front one, a CHAR message takes three photos in the
		// background, bringing the total to five.
		cam.findViewById(R.id.switchpicture).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		send("CHAR#" + TAG_ADDRESS);
		waitForPhotos(dcim, 5);
		assertEquals(5, photos(dcim));
	}

	static void surfaceGone(SurfaceView view) {
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceDestroyed(view.getHolder());
	}

	static void waitForPhotos(File dir, int n) throws InterruptedException {
		// Polls every 20 ms for up to 8 s and returns quietly on timeout, leaving the caller's
		// assertion to report any shortfall.
		long end = System.currentTimeMillis() + 8000;
		while (photos(dir) < n && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	@Test
	public void aBurstWaitsWhileTheSurfaceIsGoneAndGoesOnWhenItIsBack() throws Exception {
		File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class,
				new Intent().putExtra("setting", TAG_ADDRESS)).setup();
		SurfaceView view = (SurfaceView) c.get().findViewById(R.id.surfaceView);
		surfaceShown(view);
		// The front camera is selected so that the CHAR message starts a burst rather than a
		// single photo.
		c.get().findViewById(R.id.switchpicture).performClick();
		send("CHAR#" + TAG_ADDRESS);
		waitForPhotos(dcim, 1);
		// Removing the surface after the first photo must hold the burst: 2.3 s later there is
		// still only one photo.
		surfaceGone(view);
		Thread.sleep(2300);
		assertEquals(1, photos(dcim));

		// Bringing the surface back lets the burst go on to a second photo.
		surfaceShown(view);
		waitForPhotos(dcim, 2);
		assertEquals(2, photos(dcim));
		c.pause().stop().destroy();
	}

	/** A camera that another app holds. */
	@Implements(android.hardware.Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static android.hardware.Camera open() {
			// Replaces the no-argument Camera.open with one that fails the way it does when the
			// camera service refuses a connection.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void aCameraThatCannotBeOpenedIsLeftAlone() throws Exception {
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class,
				new Intent().putExtra("setting", TAG_ADDRESS)).setup().get();
		SurfaceView view = (SurfaceView) cam.findViewById(R.id.surfaceView);
		surfaceShown(view);
		// Every way into the camera is tried: the surface is created and changed to 176x144, then
		// come a CHAR message, the shutter button and an empty broadcast from another app; none
		// may throw or save a photo.
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceChanged(view.getHolder(), 0, 176, 144);
		send("CHAR#" + TAG_ADDRESS);
		cam.findViewById(R.id.takepicture).performClick();
		otherApp().sendBroadcast(new Intent(ACTION_NAME));
		idle();
		assertEquals(0, photos(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")));
	}
}
