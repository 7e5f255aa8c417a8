package seat.bluetooth.smartfinder;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app's screens under Robolectric, whose shadows play the tag, GPS, camera and sound. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String ACTION_NAME = "发送广播";
	/** Only the app's own screens hold it, so only they send and hear ACTION_NAME. */
	static final String PERMISSION_NAME = "seat.bluetooth.smartfinder.permission.BROADCAST";

	@Before
	public void mediaFiles() {
		// The ring tones are real files; Robolectric's player only needs to know how long they are.
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource ds) -> new ShadowMediaPlayer.MediaInfo(400, 0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return c;
	}

	/** What the screens send to each other, as MainActivity's receiver gets it. */
	static void send(String s) {
		Intent i = new Intent(ACTION_NAME);
		i.putExtra("Main", s);
		RuntimeEnvironment.getApplication().sendBroadcast(i, PERMISSION_NAME);
		idle();
	}

	/** Another app on the phone, without the app's broadcast permission. */
	static Context otherApp() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.other";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return RuntimeEnvironment.getApplication().createPackageContext(info.packageName, 0);
	}

	/** The "Main" texts the screens have broadcast so far, oldest first. */
	static List<String> sent() {
		List<String> out = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (ACTION_NAME.equals(i.getAction()))
				out.add(i.getStringExtra("Main"));
		return out;
	}

	static String lastSent() {
		List<String> all = sent();
		return all.get(all.size() - 1);
	}

	/** The resource an ImageView shows. */
	static int shown(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A phone with BLE switched on, as Robolectric's Bluetooth shadows play it. */
	static BluetoothAdapter bluetooth(boolean le) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, le);
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static View row(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.mydevicelist);
		return list.getAdapter().getView(position, null, list);
	}

	static String rowText(MainActivity main, int position, int id) {
		return ((TextView) row(main, position).findViewById(id)).getText().toString();
	}

	static int listSize(MainActivity main) {
		return ((ListView) main.findViewById(R.id.mydevicelist)).getAdapter().getCount();
	}

	static MediaPlayer player(MainActivity main, int i) {
		switch (i) {
		case 0: return main.mMediaPlayer0;
		case 1: return main.mMediaPlayer1;
		case 2: return main.mMediaPlayer2;
		default: return main.mMediaPlayer3;
		}
	}
}
