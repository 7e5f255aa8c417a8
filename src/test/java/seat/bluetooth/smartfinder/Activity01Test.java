package seat.bluetooth.smartfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.valravia.camera.Camera;
import org.valravia.camera.CameraCache;

import seat.bluetooth.DB.DatabaseUtilD;

public class Activity01Test extends AppTestBase {

	static final String TAG_ADDRESS = "AA:BB:CC:DD:EE:01";

	MainActivity main;

	/** A tag added from DeviceAdd, whose settings MainActivity opens. */
	ActivityController<Activity01> addTag() {
		main = startMain().get();
		send("ADDONE#0#" + TAG_ADDRESS + "#SM-TAG#new name 1");
		Intent it = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Activity01.class, it).setup();
	}

	@Test
	public void settingsReachTheListAndTheTagIsStored() {
		ActivityController<Activity01> c = addTag();
		Activity01 a = c.get();
		assertEquals("new name 1", ((EditText) a.findViewById(R.id.editName)).getText().toString());

		((EditText) a.findViewById(R.id.editName)).setText("Keys");
		a.findViewById(R.id.option_range).performClick();
		idle();
		assertEquals("Keys", rowText(main, 1, R.id.text_item1));
		assertEquals("MEDIUM RANGE", rowText(main, 1, R.id.text_item2));
		assertEquals(R.drawable.p1, shown(a.getWindow().getDecorView(), R.id.option_range));

		a.findViewById(R.id.option_function).performClick();
		assertEquals("ACTION#2#" + TAG_ADDRESS, lastSent());
		a.findViewById(R.id.option_function).performClick();
		assertEquals("ACTION#0#" + TAG_ADDRESS, lastSent());
		a.findViewById(R.id.option_ringtone).performClick();
		assertEquals("RINGTONE#1#" + TAG_ADDRESS, lastSent());
		a.findViewById(R.id.option_ringvolume).performClick();
		a.findViewById(R.id.option_ringvolume).performClick();
		a.findViewById(R.id.option_ringvolume).performClick();
		assertEquals("RINGVOLUME#0#" + TAG_ADDRESS, lastSent());
		a.findViewById(R.id.toConnect).performClick();
		assertEquals("CONNECT#ME#" + TAG_ADDRESS, lastSent());

		c.pause().stop();
		MainActivity restarted = startMain().get();
		assertEquals(2, listSize(restarted));
		assertEquals("Keys", rowText(restarted, 1, R.id.text_item1));
	}

	@Test
	public void aPhotoFromTheCaptureScreenBecomesTheTagsPicture() throws Exception {
		Activity01 a = addTag().get();
		a.findViewById(R.id.imageView1).performClick();
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Camera.class.getName(), capture.getComponent().getClassName());

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] photo = jpeg.toByteArray();
		CameraCache.putCamera(a, photo);
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
		idle();

		String picName = "pic_AABBCCDDEE01";
		assertEquals("PICNAME#" + picName + "#" + TAG_ADDRESS, lastSent());
		File file = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "app_" + picName);
		assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
		ImageView picture = (ImageView) row(main, 1).findViewById(R.id.imageView1);
		assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		send("ToActivity#03#" + TAG_ADDRESS);
		Activity03 finder = Robolectric.buildActivity(Activity03.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ImageView radar = (ImageView) finder.findViewById(R.id.imageView1);
		assertEquals(40, ((BitmapDrawable) radar.getBackground()).getBitmap().getWidth());
	}

	@Test
	public void deleteRemovesTheTagFromListAndDatabase() {
		ActivityController<Activity01> c = addTag();
		c.pause().stop();
		DatabaseUtilD db = new DatabaseUtilD(RuntimeEnvironment.getApplication());
		assertTrue(db.queryIdByAddress(TAG_ADDRESS) > 0);

		c.start().resume();
		c.get().findViewById(R.id.ImageButtonT03).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete new name 1？", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		c.pause().stop();
		assertTrue(c.get().isFinishing());
		assertEquals(1, listSize(main));
		assertEquals(-1, db.queryIdByAddress(TAG_ADDRESS));
	}

	@Test
	public void barButtonsOpenEachScreenForTheSameTag() {
		Activity01 a = addTag().get();
		int[] buttons = { R.id.ImageButton01, R.id.ImageButton02, R.id.ImageButton03, R.id.ImageButton05 };
		Class<?>[] screens = { Activity01.class, Activity02.class, Activity03.class, CameraActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			idle();
			Intent it = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
			assertTrue(it.getStringExtra("setting").startsWith(TAG_ADDRESS));
		}
		assertTrue(a.isFinishing());
	}
}
